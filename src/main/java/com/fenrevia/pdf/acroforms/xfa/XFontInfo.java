/*
 * Holds a font description: typeface, point size, weight and posture as java.awt.Font style
 * constants, and a PdfColor, defaulting to Courier, 10 and black. getFontInfoFromNode reads one
 * from an XML element's attributes and from a color value inside its fill child; the rest are
 * plain accessors.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Font;

import org.jpedal.color.PdfColor;
import org.w3c.dom.Node;

public class XFontInfo
{
    private String typeFace = "Courier";

    private int size = 10;

    private int weight;

    private int posture;

    private PdfColor color = new PdfColor(0, 0, 0);

    /**
     * Posture stays 0, the value of Font.PLAIN, and color stays black.
     */
    public XFontInfo(final String typeFace, final int size, final int weight) {
        this.typeFace = typeFace;
        this.size = size;
        this.weight = weight;
    }

    public XFontInfo(final String typeFace, final int size, final int weight, final int posture, final PdfColor color) {
        this.typeFace = typeFace;
        this.size = size;
        this.weight = weight;
        this.color = color;
        this.posture = posture;
    }

    public XFontInfo() {
        weight = Font.PLAIN;
        posture = Font.PLAIN;
    }

    /**
     * Starts from the defaults and applies each recognized attribute; unknown attributes are
     * ignored, and a weight other than bold leaves the weight plain.
     */
    public static XFontInfo getFontInfoFromNode(final Node node) {

        final XFontInfo fontInfo = new XFontInfo();
        for(int attrIndex = 0; attrIndex < node.getAttributes().getLength(); attrIndex++) {
            final String itemName = node.getAttributes().item(attrIndex).getNodeName();
            final String itemValue = node.getAttributes().item(attrIndex).getNodeValue();
            // names and values are matched by their hash codes
            switch(itemName.hashCode()) {
                case -791592328: // "weight"
                    if(itemValue.hashCode() == 3029637) { // "bold"
                        fontInfo.weight = Font.BOLD;
                    }
                    break;

                case -675792745: // "typeface"
                    fontInfo.setTypeFace(itemValue);
                    break;

                case -391190328: // "posture"
                    // Only italic changes the posture; any other value leaves it plain.
                    if(itemValue.hashCode() == -1178781136) { // "italic"
                        fontInfo.posture = Font.ITALIC;
                    }
                    break;

                case 3530753: // "size"
                    // Unlike the CSS parsers, the converted size is truncated rather than rounded:
                    // 10.6 becomes 10.
                    fontInfo.size = (int) XFAUtils.convertToPoints(itemValue);
                    break;
            }
        }

        for(int childIndex = 0; childIndex < node.getChildNodes().getLength(); childIndex++) {
            final Node fChild = node.getChildNodes().item(childIndex);
            if(fChild.getNodeName().hashCode() == 3143043) { // "fill"
                for(int grandIndex = 0; grandIndex < fChild.getChildNodes().getLength(); grandIndex++) {
                    final Node grandChild = fChild.getChildNodes().item(grandIndex);
                    if(grandChild.getNodeName().hashCode() == 94842723) { // "color"
                        for(int colorAttrIndex = 0; colorAttrIndex < grandChild.getAttributes().getLength(); colorAttrIndex++) {
                            final String attName = grandChild.getAttributes().item(colorAttrIndex).getNodeName();
                            final String attValue = grandChild.getAttributes().item(colorAttrIndex).getNodeValue();
                            if (attName.hashCode() == 111972721) { // "value"
                                // The value is split on commas and the first three parts must be
                                // plain integers; fewer parts, or a part with spaces, throws. A
                                // later color element overwrites an earlier one.
                                final String[] rgb = attValue.split(",");
                                fontInfo.color = new PdfColor(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
                            }
                        }
                    }
                }
            }
        }

        return fontInfo;
    }

    public String getTypeFace() {
        return typeFace;
    }

    public void setTypeFace(final String typeFace) {
        // Removes every single quote, so "'Arial'" becomes "Arial"; a null name throws
        // NullPointerException.
        this.typeFace = typeFace.replaceAll("'", "");
    }

    public int getSize() {
        return size;
    }

    public void setSize(final int size) {
        this.size = size;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(final int weight) {
        this.weight = weight;
    }

    public int getPosture() {
        return posture;
    }

    public PdfColor getColor() {
        return color;
    }

    public void setColor(final PdfColor color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "XFontInfo{" +
            "typeFace=" + typeFace +
            ", size=" + size +
            ", weight=" + weight +
            ", posture=" + posture +
            ", color=" + color +
            '}';
    }
}
