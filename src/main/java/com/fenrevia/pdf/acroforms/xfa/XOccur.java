package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Occurrence and binding facts of a form node, read from its occur and bind children with the XFA
 * defaults: min, max and initial 1, match "once", no ref.
 */
class XOccur {

    private int min = 1;
    private int max = 1;
    private int initial = 1;

    private String match = "once";
    private String ref;

    XOccur(final Node node) {
        // Only element children are read, so text and comment nodes are skipped. A later occur or
        // bind child overrides values from an earlier one.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element ele = (Element) child;
            switch (child.getNodeName()) {
                case "occur":
                    // Each attribute falls back to the value already held, so a missing attribute
                    // keeps the default of 1.
                    min = readInt(ele, "min", min);
                    max = readInt(ele, "max", max);
                    initial = readInt(ele, "initial", initial);
                    break;
                case "bind":
                    // DOM returns "" for a missing attribute, so an absent or empty match keeps
                    // "once".
                    if (!ele.getAttribute("match").isEmpty()) {
                        match = ele.getAttribute("match");
                    }
                    // This runs even when ref is absent, which sets ref to null.
                    ref = stripRoot(ele.getAttribute("ref"));
                    break;
                default:
                    break;
            }
        }
    }

    private static int readInt(final Element ele, final String name, final int defaultValue) {
        final String value = ele.getAttribute(name).trim();
        // Surrounding spaces are allowed, e.g. " 3 " gives 3. Non-numeric text throws
        // NumberFormatException.
        return value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Drops the $record., $data. or $. prefix of a ref, e.g. "$.pp" gives "pp".
     */
    private static String stripRoot(final String ref) {
        if (ref.isEmpty()) {
            return null;
        }
        // Only the first matching prefix is dropped, and only once, e.g. "$data.a.b" gives "a.b".
        for (final String prefix : new String[]{"$record.", "$data.", "$."}) {
            if (ref.startsWith(prefix)) {
                return ref.substring(prefix.length());
            }
        }
        return ref;
    }

    int getMin() {
        return min;
    }

    int getInitial() {
        return initial;
    }

    /**
     * True when the number of instances may vary: max unbounded (-1) or different from min.
     */
    boolean isDynamic() {
        return max == -1 || max != min;
    }

    /**
     * The bind ref without its data root prefix, or null when there is none.
     */
    String getRefBindName() {
        return ref;
    }

    /**
     * The bind match, "once" when not given.
     */
    String getDataBindMatch() {
        return match;
    }
}
