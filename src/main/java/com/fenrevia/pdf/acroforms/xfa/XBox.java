package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The box of a draw, field or subform: width, margins, font and widget kind, plus the bound data
 * value and unique name kept on the node.
 */
public class XBox {

    /**
     * Layouts a container gives its children; POSITION is the XFA default.
     */
    public enum XLayout { POSITION, TB, LR_TB, RL_TB, ROW, RL_ROW, TABLE }

    /**
     * True for a box whose width grows with its content: minW given and no w.
     */
    public boolean hasMinW;

    private final double w;

    private double marginLeft, marginRight, marginTop, marginBottom;

    private int widgetSubType;

    private boolean containMultiline;

    /**
     * This default stays when the node has no font child.
     */
    private XFontInfo formFontInfo = new XFontInfo();

    public XBox(final Node node) {
        final Element ele = (Element) node;
        // getAttribute gives an empty string when w is absent.
        w = XFAUtils.convertToPoints(ele.getAttribute("w"));
        // minW alone marks a growable width; a box that has both keeps its fixed w.
        hasMinW = ele.hasAttribute("minW") && !ele.hasAttribute("w");

        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element childEle = (Element) child;
            // A later margin or font child replaces an earlier one, and other children are
            // ignored.
            switch (child.getNodeName()) {
                case "margin":
                    marginLeft = XFAUtils.convertToPoints(childEle.getAttribute("leftInset"));
                    marginRight = XFAUtils.convertToPoints(childEle.getAttribute("rightInset"));
                    marginTop = XFAUtils.convertToPoints(childEle.getAttribute("topInset"));
                    marginBottom = XFAUtils.convertToPoints(childEle.getAttribute("bottomInset"));
                    break;
                case "font":
                    formFontInfo = XFontInfo.getFontInfoFromNode(child);
                    break;
                case "ui":
                    readUI(child);
                    break;
                default:
                    break;
            }
        }
    }

    private void readUI(final Node ui) {
        for (Node child = ui.getFirstChild(); child != null; child = child.getNextSibling()) {
            final String name = child.getNodeName();
            // picture and extras are not widgets. The first other element child names the widget,
            // and later ones are ignored.
            if (child.getNodeType() == Node.ELEMENT_NODE && !name.equals("picture") && !name.equals("extras")) {
                // The hash of the name is kept, not the name, so callers compare against hash
                // codes of names such as textEdit.
                widgetSubType = name.hashCode();
                // multiLine counts only on textEdit. An absent attribute reads as an empty string
                // and gives false.
                containMultiline = name.equals("textEdit") && ((Element) child).getAttribute("multiLine").equals("1");
                return;
            }
        }
    }

    /**
     * False when the node or one of its ancestors is hidden, invisible or inactive.
     */
    public boolean isVisibleWidget(final Node node) {
        // The walk stops at the document node, whose type is not ELEMENT_NODE. A missing presence
        // attribute is an empty string and falls to the default case.
        for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            switch (((Element) n).getAttribute("presence")) {
                case "hidden":
                case "invisible":
                case "inactive":
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    /**
     * The w attribute in points; 0 for a growable width.
     */
    public double getW() {
        return w;
    }

    /**
     * Hash code of the widget element's name under ui (textEdit, button, ...); 0 without one.
     */
    public int getWidgetSubType() {
        return widgetSubType;
    }

    /**
     * The node's font, or Courier 10 without one; the same object on every call.
     */
    public XFontInfo getFormFontInfo() {
        return formFontInfo;
    }

    /**
     * True for a textEdit with multiLine="1".
     */
    public boolean isContainMultiline() {
        return containMultiline;
    }

    /**
     * The data value bound to the node, or for a button in an exclusion group the group's value;
     * null when nothing is bound.
     */
    public static String getCustomData(final Node node) {
        final Element ele = (Element) node;
        // The node's own value takes precedence over its exclusion group's value.
        if (ele.hasAttribute(XQuery.JPEDALTHISDATA)) {
            return ele.getAttribute(XQuery.JPEDALTHISDATA);
        }
        final Node parent = node.getParentNode();
        if (parent != null && parent.getNodeName().equals(XQuery.EXCLGROUP_STRING) && ((Element) parent).hasAttribute(XQuery.JPEDALTHISDATA)) {
            return ((Element) parent).getAttribute(XQuery.JPEDALTHISDATA);
        }
        return null;
    }

    /**
     * Keeps a bound data value on the node, replacing an earlier one.
     */
    public static void addCustomData(final Element formNode, final String value) {
        formNode.setAttribute(XQuery.JPEDALTHISDATA, value);
    }

    /**
     * The unique SOM name written by XQuery, else the name attribute; never null.
     */
    public static String getCustomName(final Node node) {
        final Element ele = (Element) node;
        final String jName = ele.getAttribute("jName");
        // getAttribute never returns null, so a node with neither attribute gets an empty name.
        return jName.isEmpty() ? ele.getAttribute("name") : jName;
    }

    /**
     * The layout attribute of a container; POSITION when absent or not a container element.
     */
    public static XLayout findLayout(final Node parent) {
        // Text nodes and other non-element parents have no layout attribute.
        if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE) {
            return XLayout.POSITION;
        }
        // Values match exactly and case-sensitively, and unknown ones fall back to POSITION.
        switch (((Element) parent).getAttribute("layout")) {
            case "tb":
                return XLayout.TB;
            case "lr-tb":
                return XLayout.LR_TB;
            case "rl-tb":
                return XLayout.RL_TB;
            case "row":
                return XLayout.ROW;
            case "rl-row":
                return XLayout.RL_ROW;
            case "table":
                return XLayout.TABLE;
            default:
                return XLayout.POSITION;
        }
    }
}
