/*
 * Works out the font and horizontal alignment for a piece of text from a semicolon-separated style
 * string, and keeps the text in a replaceable buffer. Both constructors build a new XFontInfo from
 * a base font, either the given one or the second-from-top stack entry applied over the default,
 * then apply font-family, font-size, font-weight, text-align and color pieces over it.
 * getFontInfoFromStyle does the same parsing without alignment.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Font;
import java.util.Stack;

import org.jpedal.color.PdfColor;

public class XFAStyle {
    /**
     * Compared with String.hashCode() of the trimmed name; names are not lowercased here, so
     * unlike ExDataStyle.update a differently cased name matches none.
     */
    private static final int FONTFAMILYCSS = 108532386;
    private static final int FONTWEIGHTCSS = 598800822;
    private static final int FONTSIZECSS = -1586082113;
    private static final int TEXTALIGNCSS = 746232421;
    private static final int COLORCSS = 94842723;

    /**
     * Uses the same alignment codes as ExDataStyle; the hAlign passed in stays unless a text-align
     * piece names left, center or right.
     */
    private int textAlign;
    private StringBuilder styleData = new StringBuilder();
    private final XFontInfo fontInfo;

    public XFAStyle(final String styleString, final XFontInfo xFontInfo, final String data, final int hAlign) {
        textAlign = hAlign;
        styleData.append(data);
        // Parsing changes this copy, not the caller's XFontInfo; the PdfColor object is shared
        // until a color piece replaces it.
        fontInfo = new XFontInfo(xFontInfo.getTypeFace(), xFontInfo.getSize(), xFontInfo.getWeight(), xFontInfo.getPosture(), xFontInfo.getColor());

        if(styleString != null) {
            final String[] styles = styleString.split(";");

            for(final String s : styles) {
                // A piece without a colon is skipped. Names and values are trimmed but not
                // lowercased.
                final String[] temp = s.split(":");
                if(temp.length < 2) {
                    continue;
                }
                final String attr = temp[0].trim();
                final String value = temp[1].trim();
                // attributes are matched by the hash code of their css name
                switch(attr.hashCode()) {
                    case FONTFAMILYCSS:
                        fontInfo.setTypeFace(value);
                        break;


                    case FONTSIZECSS:
                        // Sizes are rounded to whole points, so a converted 11.5 becomes 12.
                        final double fs = Math.round(XFAUtils.convertToPoints(value));
                        fontInfo.setSize((int) fs);
                        break;

                    case FONTWEIGHTCSS:
                        switch(value) {
                            case "bold":
                                fontInfo.setWeight(Font.BOLD);
                                break;

                            case "normal":
                                fontInfo.setWeight(Font.PLAIN);
                                break;

                            case "italic":
                                fontInfo.setWeight(Font.ITALIC);
                        }
                        break;

                    case TEXTALIGNCSS:
                        switch(value) {
                            case "left":
                                textAlign = 3317767;
                                break;

                            case "center":
                                textAlign = -1364013995;
                                break;

                            case "right":
                                textAlign = 108511772;
                                break;
                        }
                        break;

                    case COLORCSS:
                        final PdfColor pdfColor = XFAUtils.getPdfColorFromStyle(value);
                        // When XFAUtils returns null for the color string, the previous color is
                        // kept.
                        if (pdfColor != null) {
                            fontInfo.setColor(pdfColor);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Applies the constructors' parsing, minus text-align, to a new copy of defaultFontInfo; a
     * null style string returns that copy unchanged.
     */
    private static XFontInfo getFontInfoFromStyle(final String styleString, final XFontInfo defaultFontInfo) {
        XFontInfo curFontInfo = new XFontInfo(defaultFontInfo.getTypeFace(), defaultFontInfo.getSize(), defaultFontInfo.getWeight(), defaultFontInfo.getPosture(),
            defaultFontInfo.getColor());

        if(styleString != null) {
            final String[] styles = styleString.split(";");

            for(final String s : styles) {
                final String[] temp = s.split(":");
                if(temp.length < 2) {
                    continue;
                }
                final String attr = temp[0].trim();
                final String value = temp[1].trim();
                switch(attr.hashCode()) {
                    case FONTFAMILYCSS:
                        curFontInfo.setTypeFace(value);
                        break;

                    case FONTSIZECSS:
                        final double fs = Math.round(XFAUtils.convertToPoints(value));
                        curFontInfo.setSize((int) fs);
                        break;

                    case FONTWEIGHTCSS:
                        switch(value) {
                            case "bold":
                                curFontInfo.setWeight(Font.BOLD);
                                break;

                            case "normal":
                                curFontInfo.setWeight(Font.PLAIN);
                                break;

                            case "italic":
                                curFontInfo.setWeight(Font.ITALIC);
                        }
                        break;

                    case COLORCSS:
                        final PdfColor pdfColor = XFAUtils.getPdfColorFromStyle(value);
                        if(pdfColor != null) {
                            curFontInfo.setColor(pdfColor);
                        }
                        break;
                }
            }
        }
        return curFontInfo;
    }

    public XFAStyle(final String styleString, final XFontInfo defaultFontInfo, final String data, final int hAlign, final Stack<String> styleStack) {
        textAlign = hAlign;
        styleData.append(data);
        // With fewer than two entries the default font is the base; otherwise the entry just below
        // the top is applied over it, so for a stack [s0, s1, s2] the base is s1 over
        // defaultFontInfo, and styleString is applied after that.
        if(styleStack.isEmpty() || styleStack.size() <= 1) {
            fontInfo = new XFontInfo(defaultFontInfo.getTypeFace(), defaultFontInfo.getSize(), defaultFontInfo.getWeight(), defaultFontInfo.getPosture(),
                defaultFontInfo.getColor());
        } else {
            final String tempStyleStr = styleStack.get(styleStack.size() - 2);
            final XFontInfo tempFontInfo = getFontInfoFromStyle(tempStyleStr, defaultFontInfo);
            fontInfo = new XFontInfo(tempFontInfo.getTypeFace(), tempFontInfo.getSize(), tempFontInfo.getWeight(), tempFontInfo.getPosture(), tempFontInfo.getColor());
        }

        if(styleString != null) {
            final String[] styles = styleString.split(";");

            for(final String s : styles) {
                final String[] temp = s.split(":");
                if(temp.length < 2) {
                    continue;
                }
                final String attr = temp[0].trim();
                final String value = temp[1].trim();

                switch(attr.hashCode()) {
                    case FONTFAMILYCSS:
                        fontInfo.setTypeFace(value);
                        break;

                    case FONTSIZECSS:
                        final double fs = Math.round(XFAUtils.convertToPoints(value));
                        fontInfo.setSize((int) fs);
                        break;

                    case FONTWEIGHTCSS:
                        switch(value) {
                            case "bold":
                                fontInfo.setWeight(Font.BOLD);
                                break;

                            case "normal":
                                fontInfo.setWeight(Font.PLAIN);
                                break;

                            case "italic":
                                fontInfo.setWeight(Font.ITALIC);
                        }
                        break;

                    case TEXTALIGNCSS:
                        switch(value) {
                            case "left":
                                textAlign = 3317767;
                                break;

                            case "center":
                                textAlign = -1364013995;
                                break;

                            case "right":
                                textAlign = 108511772;
                                break;
                        }
                        break;

                    case COLORCSS:
                        final PdfColor pdfColor = XFAUtils.getPdfColorFromStyle(value);
                        if(pdfColor != null) {
                            fontInfo.setColor(pdfColor);
                        }
                        break;
                }
            }
        }
    }

    public String getStyleData() {
        return styleData.toString();
    }

    /**
     * Replaces the buffer that the constructor filled from its data argument.
     */
    public void setStyleData(final String data) {
        styleData = new StringBuilder(data);
    }

    public int getTextAlign() {
        return textAlign;
    }

    /**
     * Returns the held object itself, so changes made by the caller alter this style.
     */
    public XFontInfo getFontInfo() {
        return fontInfo;
    }
}
