/*
 * Reads a subform element from an XML DOM node and copies its page-break settings into public
 * fields, once the base class has taken the node. The constructor scans each direct child of the
 * node and matches its name by string hash code. Break, breakBefore and breakAfter children fill
 * the same target and startNew fields, so the last child in document order decides their value. A
 * border child has its fill colour value parsed from a comma-separated string.
 */
package com.fenrevia.pdf.acroforms.xfa;

import org.w3c.dom.Node;

class XSubForm extends XBox {

    /**
     * Set by the startNew attribute of any of the three break child types, so a later child
     * overwrites an earlier one.
     */
    public String startNew;
    /**
     * Filled either from afterTarget on a break child or from target on a breakAfter child.
     */
    public String afterTargetStr;
    /**
     * Filled either from beforeTarget on a break child or from target on a breakBefore child.
     */
    public String beforeTargetStr;
    public String targetType;

    /**
     * True when a break child carries a before attribute at all, whatever its value.
     */
    public boolean hasBreak_BreakBefore;
    public boolean hasBreak_BreakAfter;

    /**
     * True when a breakBefore child is present, even if it has no attributes.
     */
    public boolean hasBreakBefore;
    public boolean hasBreakAfter;

    XSubForm(final Node node) {

        super(node);

        // The child list is fetched again on each pass, and each child is matched by the hash code
        // of its node name against the labelled constants.
        for (int z = 0; z < node.getChildNodes().getLength(); z++) { 
            final Node child = node.getChildNodes().item(z);
            switch(child.getNodeName().hashCode()){
                case 94001407: //'break'
                    for (int q = 0; q < child.getAttributes().getLength(); q++) {
                        final String name = child.getAttributes().item(q).getNodeName();
                        final String value = child.getAttributes().item(q).getNodeValue();

                        switch (name.hashCode()) {
                            case -1392885889: //"before"
                                // Only the presence of the attribute counts here, so
                                // before="false" still sets the flag.
                                hasBreak_BreakBefore = true;
                                break;
                            case 1316780510: //"startNew"
                                startNew = value;
                                break;
                            case 237866637: //"afterTarget"
                                afterTargetStr = value;
                                break;
                            case 86622704: //"beforeTarget"
                                beforeTargetStr = value;
                                break;
                            case 92734940: //"after"
                                hasBreak_BreakAfter = true;
                                break;
                        }
                    }
                    break;
                case 908888414: //"breakBefore"
                    hasBreakBefore = true;
                    for (int q = 0; q < child.getAttributes().getLength(); q++) {
                        final String name = child.getAttributes().item(q).getNodeName();
                        final String value = child.getAttributes().item(q).getNodeValue();

                        switch (name.hashCode()) {

                            case 486622315: //"targetType"
                                targetType = value;
                                break;
                            case 1316780510: //"startNew"
                                startNew = value;
                                break;
                            case -880905839: //"target"
                                // On breakBefore the plain target attribute is stored as the
                                // before target, while on breakAfter below it is stored as the
                                // after target.
                                beforeTargetStr = value;
                                break;
                        }
                    }
                    break;
                case 1275364381: //"breakAfter"
                    hasBreakAfter = true;
                    for (int q = 0; q < child.getAttributes().getLength(); q++) {
                        final String name = child.getAttributes().item(q).getNodeName();
                        final String value = child.getAttributes().item(q).getNodeValue();

                        switch (name.hashCode()) {

                            case 486622315: //"targetType"
                                targetType = value;
                                break;
                            case 1316780510: //"startNew"
                                startNew = value;
                                break;
                            case -880905839: //"target"
                                afterTargetStr = value;
                                break;
                        }
                    }
                    break;
                case -1383304148: //"border"
                    for (int fc = 0; fc < child.getChildNodes().getLength(); fc++) {
                        final Node borderChild = child.getChildNodes().item(fc);
                        switch(borderChild.getNodeName().hashCode()){
                            case 3143043: //fill
                                // The child found by this lookup must exist and carry attributes
                                // before any value is read from it.
                                final Node color = XFAFormStream.lookForChild(borderChild, 94842723);
                                if (color != null && color.hasAttributes()) {
                                    for (int col = 0; col < color.getAttributes().getLength(); col++) {
                                        switch(color.getAttributes().item(col).getNodeName().hashCode()){
                                            case 111972721: //value
                                                final String colStr = color.getAttributes().item(col).getNodeValue();
                                                // For "0,128,255" the loop gives {0, 128, 255}. A
                                                // value with fewer than three parts throws
                                                // ArrayIndexOutOfBoundsException. A part such as "
                                                // 128", with a leading space, throws
                                                // NumberFormatException.
                                                final String[] str = colStr.split(",");
                                                final int[] rgb = new int[3];
                                                for (int c = 0; c < 3; c++) {
                                                    rgb[c] = Integer.parseInt(str[c]);
                                                }
                                                break;
                                        }
                                    }
                                }
                        }
                    }
                    break;
            }
        }
    }
}
