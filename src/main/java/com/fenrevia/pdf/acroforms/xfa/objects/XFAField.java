/*
 * Turns one XFA field node into a form widget. The constructor resolves the field's area,
 * visibility, read-only state and name, then picks a widget kind from the box's subtype hash and
 * runs the matching update method. The update methods share fields that updateFormBasics fills:
 * fonts, caption text and placement, pictures, and border strings. Most of them call drawForm,
 * drawFormCaption and completeFormBorder in that order, because drawForm may compute reserveValue,
 * which drawFormCaption then reads. coordsXYWH holds the widget area, which shrinks as captions
 * and margins are taken out, while fullBound keeps the outer area for borders and captions.
 * createFakeDAforXFA turns text into a small PDF text snippet that is stored on the widget and
 * also fed through the Tj decoder when captions are drawn.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormObject;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFAStyle;
import com.fenrevia.pdf.acroforms.xfa.XFAUtils;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;
import com.fenrevia.pdf.acroforms.xfa.XFormCalc;
import com.fenrevia.pdf.acroforms.xfa.XQuery;
import com.fenrevia.pdf.acroforms.xfa.XRect;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.color.PdfColor;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;
import org.jpedal.objects.TextState;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.SecureTransformerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object Generator for SubForm Fields (Form Generation).
 */
public class XFAField extends XFAFormObject {

    /**
     * Shared cache of resolved PDF fonts. The constructor replaces this empty map with the
     * caller's map, and every width measurement and font lookup in this class passes it to
     * XFAFormStream.
     */
    private Map<String, PdfFont> fontCache = new HashMap<>();
    /**
     * Widget area as x, y, width and height, with y measured from the bottom. drawForm and
     * updateCheckButton shrink or move it and publish the result through setXYWH.
     */
    private double[] coordsXYWH = new double[4];
    /**
     * Outer field area taken before any caption or margin adjustment. Borders and captions are
     * drawn from it so they keep the full size. Both arrays are zeroed for hidden widgets.
     */
    private double[] fullBound = new double[4];
    /**
     * Set from the field's own name attribute in the constructor. updateCheckButton joins it to
     * the data-bind name to form the ref.
     */
    private String name;
    private final Node node;
    public String radioValue;
    /**
     * Font for the caption. updateFormBasics replaces it with the caption's font node, or with the
     * form font when the caption has none.
     */
    private XFontInfo capFontInfo = new XFontInfo();
    /**
     * Decoder that turns the generated text snippet into drawn glyphs in drawEmbeddedText.
     */
    private final Tj textDecoder;

    //node names and values are compared by their hash codes
    private int captionPlace = 3317767; //default value

    /**
     * Caption horizontal alignment hash. The default is the case that starts text at the left x in
     * alignText and parseHTML.
     */
    private int captionHAlign = 3317767;
    /**
     * Caption vertical alignment hash. The default is the case that starts text from the top of
     * the area.
     */
    private int captionVAlign = 115029;

    /**
     * Caption text: plain text, or serialized body markup when isCaptionHTML is true. Null means
     * no caption is drawn and drawForm reserves no space for one.
     */
    private String captionData;
    /**
     * Set when the caption supplies its own font node; otherwise updateFormBasics falls back to
     * the form font.
     */
    private boolean foundCaptionFont;

    /**
     * Horizontal alignment hash for the value text, passed to createFakeDAforXFA. updateFormBasics
     * sets it together with int number 33 (0, 1 or 2).
     */
    private int formHAlign = 3317767;

    /**
     * Cleared for widgets the box reports as not visible, and by two values of the visibility
     * attribute. drawFormCaption draws no caption while it is false.
     */
    private boolean isVisible = true;
    private boolean hasBgColor;

    /**
     * Set from one value of the read-only attribute, together with field flag 1.
     */
    public boolean readOnly;


    /**
     * Widget kinds; the constructor records one of these for each recognized subtype.
     */
    public enum XFARawDataType{TEXTEDIT, IMAGEEDIT, NUMERICEDIT, DATETIMEEDIT, PASSWORDEDIT, BUTTON, CHOICELIST, SIGNATURE, CHECKBUTTON}

    /**
     * Renderer for borders and captions. It may be null, and the drawing calls guarded by null
     * checks are then skipped.
     */
    private final DynamicVectorRenderer dvr;
    /**
     * Stream decoder whose token number is advanced before each text draw. It is also passed to
     * the width and font helpers.
     */
    private final PdfStreamDecoder decoder;

    /**
     * outputPicture comes from the format child and formats bound data. inputPicture comes from
     * the ui child and is used with outputPicture to convert dates.
     */
    private String inputPicture, outputPicture;

    /**
     * True only for date/time widgets; callers read it through isDateTimeField.
     */
    private boolean isDateTimeField;

    /**
     * Points reserved for the caption along the axis its placement uses. It comes from the
     * caption's reserve attribute; otherwise drawForm computes it while it is zero, and
     * updateCheckButton while it is not positive.
     */
    double reserveValue;

    /**
     * True once the caption's rich-text body has been serialized. It selects parseHTML over
     * alignText and findExdataDimension over plain width measurement.
     */
    private boolean isCaptionHTML;
    /**
     * Side of the square check box in points. The check button's size attribute overrides it.
     */
    private double clickBtnSize = 11.0;

    /**
     * Widget subtype number, -1 until an update method assigns one. createFakeDAforXFA masks dots
     * when it is 4 or 6.
     */
    int subtype = -1;

    /**
     * Built from the current PDF file in the constructor. Every width measurement and font
     * resolution in this class uses it.
     */
    final PdfFontFactory pdfFontFactory;

    /**
     * Geometry and style helper for the node: margins, form font, visibility, multiline state and
     * widget subtype.
     */
    private final XBox box;
    /**
     * One 0/1 flag per border edge. completeFormBorder fills it and hands it to
     * setMatteBorderDetails.
     */
    private int[] internalMattes = new int[]{0, 0, 0, 0};
    /**
     * Hash of the check button's mark attribute; the default applies when the attribute is absent.
     */
    private int checkButtonMarkType = 94935104;
    /**
     * Hash of the check button's shape attribute. Only one recognized value is ever stored over
     * the default.
     */
    private int checkButtonShape = -894674659;
    /**
     * The same node cast to Element. The constructor fails with a ClassCastException if the node
     * is not an element.
     */
    private final Element fieldEle;

    /**
     * The steps run in a fixed order: position and anchor adjustment, the fullBound snapshot,
     * visibility, the parent border, the first setXYWH, the font factory, the attribute scan and
     * finally the subtype dispatch. The order matters because each update method reads the
     * coordinates, name, font factory and formData prepared before it.
     */
    public XFAField(Tj textDecoder, Node node, final Node pageAreaNode, final int pageNumber, final DynamicVectorRenderer dvr, final PdfObjectReader currentPdfFile, final XFAPageContent xfaPageContent, PdfStreamDecoder decoder, Map<String, PdfFont> fontCache) {
        this.textDecoder = textDecoder;

        this.node = node;
        this.dvr = dvr;
        this.decoder = decoder;
        this.fontCache = fontCache;
        fieldEle = (Element) node;
        // A null decoder is tolerated here; the token counter is advanced only when one exists.
        if (decoder != null) {
            decoder.incrementTokenNumber();
        }

        setPageNumber(pageNumber);

        // Bound data for the field, possibly null. Several update methods then fall back to the
        // field's own value node.
        formData = XBox.getCustomData(node);

        box = new XBox(node);

        // Coordinates are measured from the bottom of the page area, so moving the field up means
        // adding to y.
        coordsXYWH = XFAFormStream.getDynamicCoordsBottom(node, pageAreaNode);

        XBox.XLayout layout = XBox.findLayout(node.getParentNode());
        // anchorType shifts apply only under a positioned parent layout. Each case moves x left by
        // the full or half width and/or y up by the full or half height. For the case that uses
        // both halves, x 50, y 200, w 100, h 20 become x 0, y 210.
        if (layout == XBox.XLayout.POSITION) {
            String ancType = fieldEle.getAttribute("anchorType");
            if (!ancType.isEmpty()) {
                switch (ancType.hashCode()) {
                    case -1682792238:
                        coordsXYWH[1] += coordsXYWH[3];
                        break;
                    case -978346553:
                        coordsXYWH[0] -= coordsXYWH[2];
                        break;
                    case -818275524:
                        coordsXYWH[1] += coordsXYWH[3] / 2;
                        break;
                    case -696883702:
                        coordsXYWH[0] -= coordsXYWH[2] / 2;
                        break;
                    case -641184182:
                        coordsXYWH[0] -= coordsXYWH[2] / 2;
                        coordsXYWH[1] += coordsXYWH[3] / 2;
                        break;
                    case -621290831:
                        coordsXYWH[0] -= coordsXYWH[2];
                        coordsXYWH[1] += coordsXYWH[3];
                        break;
                    case 408923527:
                        coordsXYWH[0] -= coordsXYWH[2];
                        coordsXYWH[1] += coordsXYWH[3] / 2;
                        break;
                    case 1781909088:
                        coordsXYWH[0] -= coordsXYWH[2] / 2;
                        coordsXYWH[1] += coordsXYWH[3];
                        break;
                    default:
                        break;
                }
            }
        }

        // A separate array, so later in-place edits of coordsXYWH do not reach it.
        fullBound = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]}; //store diff as position is modified later to avoid drawing caption in wrong place

        if(!box.isVisibleWidget(node)){ //hidden widgets get no area
            coordsXYWH = new double[]{0, 0, 0, 0};
            fullBound = new double[]{0, 0, 0, 0};
            // With isVisible false, drawFormCaption also skips the caption.
            isVisible = false;
        }

        // The parent's border is drawn with this field's outer area. This happens for each field
        // constructed under a parent that has a border child.
        if(node.getParentNode() != null && dvr != null){
            Node borderNode = XFAFormStream.lookForChild(node.getParentNode(), -1383304148);
            if(borderNode != null){
                XFADraw.drawParentBorder(dvr, node.getParentNode(), fullBound);
            }
        }

        // First widget rectangle; drawForm or updateCheckButton replaces it later.
        setXYWH(coordsXYWH);

        this.pdfFontFactory = new PdfFontFactory(currentPdfFile);

        final NamedNodeMap nnm = node.getAttributes();
        // Only three attribute names are acted on. One value of the read-only attribute sets
        // readOnly and field flag 1. Either of two values of the visibility attribute hides the
        // field and sets characteristic 1. The name attribute fills name.
        for (int idx = 0; idx < nnm.getLength(); idx++) {

            String attrName = nnm.item(idx).getNodeName();
            String attrValue = nnm.item(idx).getNodeValue();

            switch (attrName.hashCode()) {
                case -1423461020:
                    if (attrValue.hashCode() == -867683742) {
                        readOnly = true;
                        setFieldFlags(1, true);
                    }
                    break;
                case -1276666629:
                    switch (attrValue.hashCode()) {
                        case -1901805651:
                            isVisible = false;
                            setCharacteristics(1, true);
                            break;
                        case -1217487446:
                            isVisible = false;
                            setCharacteristics(1, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3373707:
                    name = attrValue;
                    break;
                default:
                    break;
            }
        }

        // Default ref and text value 36, both from the custom name; updateCheckButton may replace
        // both.
        String sname = XBox.getCustomName(node);
        setRef(sname);
        setTextStreamValue(36, sname.getBytes());

        // An unrecognized subtype leaves the raw data type unset and subtype at -1, and no update
        // method runs.
        switch (box.getWidgetSubType()) {
            case -1377687758:
                setXFARawDataType(XFARawDataType.BUTTON);
                updateButton();
                break;
            case -1004091177:
                setXFARawDataType(XFARawDataType.TEXTEDIT);
                updateTextEdit();
                break;
            case -878615035:
                setXFARawDataType(XFARawDataType.IMAGEEDIT);
                updateImageEdit();
                break;
            case 68595383:
                setXFARawDataType(XFARawDataType.NUMERICEDIT);
                updateNumericEdit();
                break;
            case 282923610:
                setXFARawDataType(XFARawDataType.CHECKBUTTON);
                updateCheckButton();
                break;
            case 535284191:
                setXFARawDataType(XFARawDataType.CHOICELIST);
                updateChoiceList();
                break;
            case 566613829:
                setXFARawDataType(XFARawDataType.PASSWORDEDIT);
                updatePasswordEdit();
                break;
            case 609537093:
                setXFARawDataType(XFARawDataType.DATETIMEEDIT);
                updateDateTimeEdit();
                break;
            case 1073584312:
                setXFARawDataType(XFARawDataType.SIGNATURE);
                updateSignature();
                break;
            default:
                break;
        }
    }

    private String captionBorderStrokeStr, captionBorderFillStr;
    private static final double formBorderThickness = 1;
    private String formBorderStrokeStr, formBorderFillStr;
    private String formData;

    /**
     * Push buttons take their border and background from the caption's border strings rather than
     * the ui border. Their display text is built from the caption, not from bound data.
     */
    private void updateButton() {
        subtype = 7;

        updateFormBasics();

        if (captionBorderStrokeStr != null) {
            setBorderStroke(captionBorderStrokeStr);
        }

        if (captionBorderFillStr != null) {
            setBackgroundColor(captionBorderFillStr);
        }

        setType(1197118);
        setFlag(17, true);

        XFAFormStream.setupAppearances(this, false);

        if (captionData != null) {
            // The caption font comes from capFontInfo, which updateFormBasics has already
            // resolved.
            Font font = new Font(capFontInfo.getTypeFace(), capFontInfo.getWeight(), capFontInfo.getSize());

            setTextFont(font);
            setFontName(capFontInfo.getTypeFace());
            setTextSize(capFontInfo.getSize());
            setNormalCaption(captionData);

            PdfColor pColor = capFontInfo.getColor();
            // The packed RGB int is split into 0..1 components. For 0xFF8000, r 255, g 128, b 0
            // give {1.0, 0.502, 0.0}.
            int v = pColor.getRGB();
            int r = (v >> 16) & 0xFF;
            int g = (v >> 8) & 0xFF;
            int b = (v & 0xFF);

            float[] colorArr = new float[]{r / 255f, g / 255f, b / 255f};
            setTextColor(colorArr);

            if (captionData != null) {
                // The typeface in capFontInfo is overwritten with a fixed name before the text
                // bytes are built, so later readers of capFontInfo see that name too.
                capFontInfo.setTypeFace("Arial");
                setTextStreamValue(5137, createFakeDAforXFA(capFontInfo, captionData, captionHAlign));
            }
        }
    }

    /**
     * Check buttons shrink the widget to a square box inside the field and draw their caption
     * directly beside it. They take their on and off values and their ref either from the field or
     * from its parent group.
     */
    private void updateCheckButton() {

        // The placement is reset to the left-strip default before updateFormBasics, which
        // overwrites it only when the caption has a placement attribute.
        captionPlace = 3317767;

        updateFormBasics();

        // The border is drawn around the whole field, before the widget shrinks to the box size.
        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }

        //checkbutton is just a button with a box, drawn behind the tick
        setType(1197118);
        subtype = 9;

        // Attributes of the check button node under ui set the mark hash, the box size (converted
        // to points) and the shape.
        Node uiNode = XFAFormStream.lookForChild(node, 3732);

        checkButtonMarkType = 94935104;

        if (uiNode != null) {
            Node btnNode = XFAFormStream.lookForChild(uiNode, 282923610);
            if (btnNode != null) {
                for (int idx = 0; idx < btnNode.getAttributes().getLength(); idx++) {
                    Node attrNode = btnNode.getAttributes().item(idx);
                    switch (attrNode.getNodeName().hashCode()) {
                        case 3344077:
                            checkButtonMarkType = attrNode.getNodeValue().hashCode();
                            break;
                        case 3530753:
                            clickBtnSize = XFAUtils.convertToPoints(attrNode.getNodeValue());
                            break;
                        case 109399969:
                            switch (attrNode.getNodeValue().hashCode()) {
                                case 108704142:
                                    checkButtonShape = 108704142;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        // Copy of the full area. It is later narrowed to the caption region, while coordsXYWH
        // becomes the box.
        double[] btnCoords = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]}; //temp coords for caption calc

        coordsXYWH[0] += box.getMarginLeft();
        // The box is centred vertically when the field is taller than it. With a field height of
        // 30 and a box size of 11, y rises by 9.5.
        if (coordsXYWH[3] > clickBtnSize) {
            coordsXYWH[1] += (fullBound[3] - clickBtnSize) / 2.0;
        }

        coordsXYWH[2] = clickBtnSize;
        coordsXYWH[3] = clickBtnSize;

        // A reserve wider than the field is cut to the field width minus the box. With no reserve,
        // the two vertical placements take the full width and the two side placements take the
        // width minus the box, so a 120-wide field with an 11-point box reserves 109.
        if (captionData != null) {
            if (fullBound[2] > 0 && reserveValue > fullBound[2]) {
                reserveValue = fullBound[2] - clickBtnSize;
            } else if (reserveValue <= 0) {
                switch (captionPlace) {
                    case -1383228885:
                        reserveValue = fullBound[2];
                        break;
                    case 115029:
                        reserveValue = fullBound[2];
                        break;
                    case 3317767:
                        reserveValue = fullBound[2] - clickBtnSize;
                        break;
                    case 108511772:
                        reserveValue = fullBound[2] - clickBtnSize;
                        break;
                    default:
                        break;
                }
            }

            // For the left-strip placement the box moves right past the caption, which takes the
            // first reserveValue points. For the right-strip placement the caption starts after
            // the box and the left margin. Other placements leave btnCoords covering the whole
            // field.
            switch (captionPlace) {
                case 3317767:
                    coordsXYWH[0] += reserveValue;
                    btnCoords[2] = reserveValue;
                    break;
                case 108511772:
                    btnCoords[0] = btnCoords[0] + clickBtnSize + box.getMarginLeft();
                    btnCoords[2] = reserveValue;
                    break;
                default:
                    break;
            }

            // The caption is drawn here into btnCoords, because check buttons do not call
            // drawFormCaption.
            if (dvr != null && captionData != null) {
                if (isCaptionHTML) {
                    parseHTML(btnCoords, capFontInfo, captionData, captionHAlign, captionVAlign);
                } else {
                    GraphicsState gs = new GraphicsState(0, 0);
                    gs.setFillType(1);
                    alignText(btnCoords, capFontInfo, captionHAlign, captionVAlign, captionData);
                }
            }
        }

        if (formBorderFillStr != null) {
            setBackgroundColor(formBorderFillStr);
        }

        // When the ui border gives no stroke, a solid stroke is used.
        if (formBorderStrokeStr != null) {
            setBorderStroke(formBorderStrokeStr);
        } else {
            setBorderStroke("solid");
        }

        // Publishes the square box as the widget rectangle.
        setXYWH(coordsXYWH);

        // The field node is expected to have a parent here, since its name is read directly.
        Node parent = node.getParentNode();

        boolean nameInserted = false;

        String selectValue = "1";
        String nonSelectValue = "0";
        boolean isSelected = false;

        // When the parent's name hash matches, the button is a group member. It gets subtype 8,
        // field flag 16 and a ref built from the parent's data-bind name, and text value 36 holds
        // the parent's name rather than the field's.
        if (parent.getNodeName().hashCode() == 1644111747) {
            subtype = 8;
            setFieldFlags(16, true);

            if (parent.hasAttributes()) {
                Node nameAtr = parent.getAttributes().getNamedItem("name");
                if (nameAtr != null) {
                    String hierName = XQuery.getDataBindName(parent);
                    //the ref is taken from the parent for buttons in a group
                    if (name != null) {
                        setRef(hierName + '.' + name);
                    }

                    Node itemsNode = XFAFormStream.singleNodePicker(node, 100526016);
                    if (itemsNode != null) {
                        // The whole trimmed text of the items node becomes the on value.
                        selectValue = itemsNode.getTextContent().trim();
                    }

                    setTextStreamValue(36, hierName.getBytes());

                    nameInserted = true;
                }
            }
        } else {
            // A standalone button uses its own bind name. Its items node needs at least two text
            // elements: the first becomes the on value and the second the off value. Otherwise "1"
            // and "0" stay.
            Node nameAtr = node.getAttributes().getNamedItem("name");
            if (nameAtr != null) {
                String hierName = XQuery.getDataBindName(node);
                if (name != null) {
                    setRef(hierName + '.' + name);
                }

                Node itemsNode = XFAFormStream.singleNodePicker(node, 100526016);
                if (itemsNode != null) {
                    Element itemsEle = (Element) itemsNode;
                    NodeList textList = itemsEle.getElementsByTagName("text");
                    if (textList.getLength() > 1) {
                        selectValue = textList.item(0).getTextContent().trim();
                        nonSelectValue = textList.item(1).getTextContent().trim();
                    }
                }

                setTextStreamValue(36, hierName.getBytes());
                nameInserted = true;
            }
        }

        // Fallback when neither branch found a name attribute.
        if (!nameInserted) {
            String sname = XBox.getCustomName(node);
            setRef(sname);
            setTextStreamValue(36, sname.getBytes());
        }

        // Bound data wins; without it, the value child's text is used.
        if (formData == null) {
            Node valueNode = XFAFormStream.lookForChild(node, 111972721);
            if (valueNode != null) {
                formData = valueNode.getTextContent();
            }
        }

        // The comparison is exact and case-sensitive. With the default on value "1", data "1"
        // selects the box and sets name 4387 to On. Anything else, including null, stores the off
        // value.
        if (formData != null && formData.equals(selectValue)) {
            isSelected = true;
            setName(4387, "On".getBytes());
            setTextStreamValue(38, selectValue);
        } else {
            setTextStreamValue(38, nonSelectValue);
        }

        setSelected(isSelected);

        XFAFormStream.setupAppearances(this, isSelected);
    }

    /**
     * Builds option pairs from the field's items children, where a second items child supplies
     * export keys. It then selects the entry matching bound data or the default value and builds
     * the displayed text.
     */
    private void updateChoiceList() {

        String defaultValue = null;
        ArrayList<Node> itemList = new ArrayList<>();

        // All items children are collected in order. When several value children exist, the last
        // one's text becomes the default.
        for (int idx = 0; idx < node.getChildNodes().getLength(); idx++) {
            Node child = node.getChildNodes().item(idx);

            switch (child.getNodeName().hashCode()) {
                case 100526016:
                    itemList.add(child);
                    break;
                case 111972721:
                    defaultValue = child.getTextContent();
                    break;
                default:
                    break;
            }
        }

        //detect multi-select
        Node ui = XFAFormStream.lookForChild(node, 3732);
        // Only the presence of the attribute is tested, whatever its value.
        boolean isMultiSelect = false;
        if (ui != null) {
            for (int idx = 0; idx < ui.getChildNodes().getLength(); idx++) {
                Node child = ui.getChildNodes().item(idx);
                if (child.getNodeName().hashCode() == 535284191) {
                    for (int attrIdx = 0; attrIdx < child.getAttributes().getLength(); attrIdx++) {
                        Node attr = child.getAttributes().item(attrIdx);
                        if (attr.getNodeName().hashCode() == 3417674) {
                            isMultiSelect = true;
                        }
                    }
                }
            }
        }

        updateFormBasics();

        setType(0x1338);
        // Multi-select lists get flag 22 and FormFactory.LIST; the others get flag 18 and subtype
        // 2.
        if (isMultiSelect) {
            setFlag(22, true);
            subtype = FormFactory.LIST;
        } else {
            setFlag(18, true);
            subtype = 2;
        }

        Node itemsNode = !itemList.isEmpty() ? itemList.get(0) : null;

        LinkedHashMap<String, Integer> selectionMap = new LinkedHashMap<>();

        if (itemsNode != null) {

            ArrayList<Object> optionList = new ArrayList<>();

            int count = 0;

            // Children with empty text are skipped. selectionMap maps each display string to its
            // position, so a repeated string maps to its later position.
            for (int idx = 0; idx < itemsNode.getChildNodes().getLength(); idx++) {
                String data = itemsNode.getChildNodes().item(idx).getTextContent();

                if (data != null && !data.isEmpty()) {
                    optionList.add(data.getBytes());
                    selectionMap.put(data, count); //count is element num
                    count++;
                }
            }

            Object[] options = optionList.toArray();
            Object[] keys = new Object[options.length];

            count = 0;

            Node keyNode = null;
            // With exactly two items nodes, the second holds export keys, paired with the display
            // strings by position, and selectionMap is rebuilt on the keys. Displays Yes, No with
            // keys Y, N give pairs {Y, Yes}, {N, No} and the map Y→0, N→1.
            if (itemList.size() == 2) {
                keyNode = itemList.get(1);
            }

            if (keyNode != null && keyNode.getNodeName().hashCode() == 100526016) {


                selectionMap.clear();

                Object[] obj = new Object[options.length];

                for (int idx = 0; idx < keyNode.getChildNodes().getLength(); idx++) {
                    String data = keyNode.getChildNodes().item(idx).getTextContent();
                    // Keys beyond the number of display strings are ignored. With fewer keys, the
                    // remaining slots of obj stay null.
                    if (data != null && !data.isEmpty() && count < keys.length) { //skip empty entries
                        keys[count] = data.getBytes();
                        Object[] temp = new Object[]{keys[count], options[count]};
                        obj[count] = temp; //save key and value as the index of the queried item for listed boxes in setSelectedIndex(int selectedIndex)
                        selectionMap.put(data, count); //count is element num
                        count++;
                    }
                }

                setObjectArray(2048068, obj);

            } else {

                // Without keys, each pair repeats the display string as both key and value.
                Object[] obj = new Object[selectionMap.size()];

                for (int idx = 0; idx < selectionMap.size(); idx++) {
                    Object[] temp = new Object[]{options[idx], options[idx]}; //merge key to item so they are the same for the listed box
                    obj[idx] = temp;
                }

                setObjectArray(2048068, obj);
            }
        }

        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }

        // drawForm has to run first: it settles reserveValue and the inner area before the caption
        // is drawn and the border details are set.
        drawForm();
        drawFormCaption();
        completeFormBorder();

        // The values map is read as key to shown text. Its keys are matched against the default
        // value or the bound data.
        Map map = getValuesMap(true);

        XFontInfo xFontInfo = box.getFormFontInfo();

        // Without bound data, the default value is selected only when the map contains it.
        if (formData == null) {
            if (defaultValue != null && map != null && map.get(defaultValue) != null) {
                setSelectedItem(defaultValue);
                String val = (String) map.get(defaultValue); // value to be set
                setTextStreamValue(5137, createFakeDAforXFA(xFontInfo, val, formHAlign));
            }
        } else {
            if (map != null) {
                //set text content
                setSelectedItem(formData);

                //set selected box
                for (String sKey : selectionMap.keySet()) {
                    if (sKey.equalsIgnoreCase(formData)) {
                        setSelectedIndex(selectionMap.get(sKey));
                    }
                }

                for (Object mKey : map.keySet()) {
                    String keyStr = (String) mKey;
                    if (keyStr.equalsIgnoreCase(formData)) {
                        String val = (String) map.get(mKey); // value to be set
                        setTextStreamValue(5137, createFakeDAforXFA(xFontInfo, val, formHAlign));
                    }
                }
            } else {
                // With no values map, the bound data becomes the only option, used as both key and
                // display text, and it is selected.
                Object[] obj = new Object[1];
                Object[] temp = new Object[]{formData.getBytes(), formData.getBytes()};
                obj[0] = temp;

                setObjectArray(2048068, obj);

                setSelectedIndex(0);

                setTextStreamValue(5137, createFakeDAforXFA(xFontInfo, getSelectedItem(), formHAlign));
            }
        }
        XFAFormStream.setupAppearances(this, false);
    }

    /**
     * Date/time fields format the bound or default date through the picture clauses and show the
     * result as plain text.
     */
    private void updateDateTimeEdit() {

        isDateTimeField = true;

        updateFormBasics();

        setType(0x2448);
        setFlag(13, false);
        setFlag(14, false);

        if (formData == null) {
            // getElementsByTagName searches all descendants, so the first date element anywhere
            // under the field supplies the default.
            Node defaultDate = fieldEle.getElementsByTagName("date").item(0);
            if (defaultDate != null) {
                formData = defaultDate.getTextContent();
            }
        }

        if (formData != null) {
            // With both pictures, the data is converted from the input picture to the output
            // picture. With only an output picture it is formatted directly. With none it is kept
            // as is.
            if (inputPicture != null && outputPicture != null) {
                formData = XFormCalc.getFormattedDateTime(inputPicture, outputPicture, formData);
            } else if (outputPicture != null) {
                formData = XFormCalc.getFormattedDateTime(outputPicture, formData);
            }
            // Text value 38 receives the formatted date before drawing, and the display text below
            // uses the same string.
            setTextStreamValue(38, formData);
        }

        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }

        drawForm();
        drawFormCaption();
        completeFormBorder();

        if (formData != null) {
            XFontInfo xFontInfo = box.getFormFontInfo();
            setTextStreamValue(5137, createFakeDAforXFA(xFontInfo, formData, formHAlign));
        }

        // Shares subtype 3 with numeric fields.
        subtype = 3;

        XFAFormStream.setupAppearances(this, false);
    }

    /**
     * Image fields get only the field border. No type, flags, caption or subtype are set, so
     * subtype stays -1.
     */
    private void updateImageEdit() {
        //only the border is drawn
        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }
    }

    /**
     * Numeric fields format bound data through the output picture or else drop a trailing .00,
     * then show the result as text.
     */
    private void updateNumericEdit() {

        updateFormBasics();

        setType(0x2448);
        setFlag(13, false);
        setFlag(14, false);

        if (outputPicture != null) {
            formData = XFormCalc.getFormattedNumeric(outputPicture, formData);
        } else if (formData != null && formData.endsWith(".00")) {
            // Cuts at the first dot, so "12.00" becomes "12".
            formData = formData.substring(0, formData.indexOf('.'));
        }

        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }

        drawForm();
        drawFormCaption();
        completeFormBorder();

        subtype = 3;

        if (formData != null) {
            setTextStreamValue(38, formData);
            setTextStreamValue(5137, createFakeDAforXFA(box.getFormFontInfo(), formData, formHAlign));
        }

        XFAFormStream.setupAppearances(this, false);
    }

    /**
     * Password fields use the same text type as other edits, but with flag 14 set. No value text
     * is generated here.
     */
    private void updatePasswordEdit() {
        updateFormBasics();

        setType(0x2448);
        setFlag(13, false);
        setFlag(14, true);

        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }

        drawForm();
        drawFormCaption();
        completeFormBorder();

        subtype = 6;

        XFAFormStream.setupAppearances(this, false);
    }

    /**
     * Signature fields draw no field border through XFADraw. Only the inner area, the caption and
     * the matte flags are set up.
     */
    private void updateSignature() {

        updateFormBasics();

        setType(2308407);

        drawForm();
        drawFormCaption();
        completeFormBorder();

        subtype = 11;

        XFAFormStream.setupAppearances(this, false);
    }

    /**
     * Text fields take multiline flag 13 from the box. They draw first, then format and store the
     * value.
     */
    private void updateTextEdit() {

        updateFormBasics();

        setType(0x2448);
        setFlag(13, box.isContainMultiline()); //multiline
        setFlag(14, false);

        if (dvr != null) {
            XFADraw.drawBorder(dvr, node, fullBound);
        }

        drawForm();

        drawFormCaption();

        completeFormBorder();

        // Formatting runs after drawing, so the picture affects only the stored value and the
        // display text.
        if (outputPicture != null) {
            formData = XFormCalc.getFormattedText(outputPicture, formData);
        }

        if (formData != null) {
            setTextStreamValue(38, formData);
        } else {
            // Without bound data, the value child is searched. Among its children, the last one of
            // the two recognized kinds wins, and its text becomes formData.
            for (int idx = 0; idx < node.getChildNodes().getLength(); idx++) {
                Node child = node.getChildNodes().item(idx);
                switch (child.getNodeName().hashCode()) {
                    case 111972721:
                        //may contain a text or exData element
                        if (child.hasChildNodes()) {
                            Node valueNode = null;
                            for (int i = 0; i < child.getChildNodes().getLength(); i++) {
                                Node temp = child.getChildNodes().item(i);
                                switch (temp.getNodeName().hashCode()) {
                                    case -1290477827:
                                        valueNode = temp;
                                        break;
                                    case 3556653:
                                        valueNode = temp;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (valueNode != null) {
                                formData = valueNode.getTextContent();
                                setTextStreamValue(38, formData);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        subtype = 5;

        if (formData != null) {
            XFontInfo xFontInfo = box.getFormFontInfo();
            setTextStreamValue(5137, createFakeDAforXFA(xFontInfo, formData, formHAlign));
        }

        XFAFormStream.setupAppearances(this, false);

    }

    /**
     * Sets the widget font from the form font and scans the field's direct children once. It fills
     * the caption border strings, the pictures, the ui border strings (through scanUINodes), the
     * value alignment, and the caption's reserve, placement, font, alignment and text. It must run
     * before drawForm and drawFormCaption, which read these fields.
     */
    private void updateFormBasics() {
        Font font = new Font(box.getFormFontInfo().getTypeFace(), box.getFormFontInfo().getWeight(), box.getFormFontInfo().getSize());
        this.setTextFont(font);
        this.setFontName(font.getFontName());
        this.setTextSize(font.getSize());

        boolean captionFound = false;


        NodeList cList = node.getChildNodes();
        for (int childIdx = 0; childIdx < cList.getLength(); childIdx++) {
            Node child = cList.item(childIdx);

            String cName = child.getNodeName();
            switch (cName.hashCode()) {
                // Border child of the field. One sub-node kind gives captionBorderStrokeStr from
                // one of its attributes, and the value attribute of the colour node under another
                // kind gives captionBorderFillStr. Later sub-nodes overwrite earlier ones.
                case -1383304148:
                    for (int cIdx = 0; cIdx < child.getChildNodes().getLength(); cIdx++) {
                        Node cNode = child.getChildNodes().item(cIdx);
                        switch (cNode.getNodeName().hashCode()) {
                            case 3108285:
                                for (int attIdx = 0; attIdx < cNode.getAttributes().getLength(); attIdx++) {

                                    Node attNode = cNode.getAttributes().item(attIdx);
                                    switch (attNode.getNodeName().hashCode()) {
                                        case -891980232:
                                            captionBorderStrokeStr = attNode.getNodeValue();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 3143043:
                                Node color = XFAFormStream.lookForChild(cNode, 94842723);
                                if (color != null && color.hasAttributes()) {
                                    for (int colIdx = 0; colIdx < color.getAttributes().getLength(); colIdx++) {
                                        switch (color.getAttributes().item(colIdx).getNodeName().hashCode()) {
                                            case 111972721:
                                                captionBorderFillStr = color.getAttributes().item(colIdx).getNodeValue();
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                case -1268779017:
                    for (int fIdx = 0; fIdx < child.getChildNodes().getLength(); fIdx++) {
                        Node formatChild = child.getChildNodes().item(fIdx);
                        switch (formatChild.getNodeName().hashCode()) {
                            case -577741570:
                                outputPicture = formatChild.getTextContent();
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                // The ui child feeds both the form border strings and the input picture.
                case 3732:
                    scanUINodes(child);
                    for (int uIdx = 0; uIdx < child.getChildNodes().getLength(); uIdx++) {
                        Node uiChild = child.getChildNodes().item(uIdx);
                        switch (uiChild.getNodeName().hashCode()) {
                            case -577741570:
                                inputPicture = uiChild.getTextContent();
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                // Maps the alignment value to formHAlign and int number 33: 1 for the centring
                // case, 0 for the left case and 2 for the right case. Other values leave both
                // unchanged.
                case 3433440:
                    if (child.hasAttributes()) {
                        NamedNodeMap nnm = child.getAttributes();
                        for (int idx = 0; idx < nnm.getLength(); idx++) {

                            String value = nnm.item(idx).getNodeValue();
                            switch (nnm.item(idx).getNodeName().hashCode()) {
                                case -1254185091:
                                    switch (value.hashCode()) {
                                        case -1364013995:
                                            formHAlign = -1364013995;
                                            setIntNumber(33, 1);
                                            break;
                                        case 3317767:
                                            formHAlign = 3317767;
                                            setIntNumber(33, 0);
                                            break;
                                        case 108511772:
                                            formHAlign = 108511772;
                                            setIntNumber(33, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;

                case 552573414:
                    if (!captionFound) { //can be multiple. we only want first
                        captionFound = true;
                        if (child.hasAttributes()) {
                            NamedNodeMap nnm = child.getAttributes();
                            for (int idx = 0; idx < nnm.getLength(); idx++) {
                                switch (nnm.item(idx).getNodeName().hashCode()) {
                                    // The reserve is converted to points. The placement is kept as
                                    // a hash and matched later in drawForm, drawFormCaption and
                                    // updateCheckButton.
                                    case 1097075900:
                                        reserveValue = XFAUtils.convertToPoints(nnm.item(idx).getNodeValue());
                                        break;
                                    case 1792938725:
                                        captionPlace = nnm.item(idx).getNodeValue().hashCode();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        for (int idx = 0; idx < child.getChildNodes().getLength(); idx++) {
                            Node capChild = child.getChildNodes().item(idx);

                            switch (capChild.getNodeName().hashCode()) {
                                case 3148879:
                                    capFontInfo = XFontInfo.getFontInfoFromNode(capChild);
                                    foundCaptionFont = true;
                                    break;
                                case 3433440:
                                    for (int cIdx = 0; cIdx < capChild.getAttributes().getLength(); cIdx++) {
                                        String pName = capChild.getAttributes().item(cIdx).getNodeName();
                                        String value = capChild.getAttributes().item(cIdx).getNodeValue();
                                        switch (pName.hashCode()) {
                                            case -1254185091:
                                                switch (value.hashCode()) {
                                                    case -1364013995:
                                                        captionHAlign = -1364013995;
                                                        break;
                                                    case 3317767:
                                                        captionHAlign = 3317767;
                                                        break;
                                                    case 108511772:
                                                        captionHAlign = 108511772;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case -853376977:
                                                switch (value.hashCode()) {
                                                    case -1383228885:
                                                        captionVAlign = -1383228885;
                                                        break;
                                                    case -1074341483:
                                                        captionVAlign = -1074341483;
                                                        break;
                                                    case 115029:
                                                        captionVAlign = 115029;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;

                                case 111972721:
                                    // Rich-text caption under the value node. For widgets other
                                    // than push buttons, the body node is serialized without an
                                    // XML declaration and later drawn by parseHTML. If anything
                                    // fails, the plain trimmed text is used instead.
                                    Node exNode = XFAFormStream.lookForChild(capChild, -1290477827);
                                    if (exNode != null) {
                                        if (box.getWidgetSubType() == -1377687758) {
                                            //buttons use the plain text of the caption
                                            captionData = exNode.getTextContent().trim();
                                        } else {
                                            TransformerFactory transFactory = SecureTransformerFactory.newInstance();
                                            try {
                                                Transformer transformer = transFactory.newTransformer();
                                                StringWriter buffer = new StringWriter();
                                                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                                Node bodyNode = XFAFormStream.lookForChild(exNode, 3029410);
                                                transformer.transform(new DOMSource(bodyNode), new StreamResult(buffer));
                                                captionData = buffer.toString();
                                                isCaptionHTML = true;
                                            } catch (Exception e) {
                                                isCaptionHTML = false;
                                                captionData = exNode.getTextContent().trim();
                                                LogWriter.writeLog("Exception in XML parsing " + e);
                                            }
                                        }
                                    } else {
                                        // Otherwise a plain text child supplies the caption,
                                        // untrimmed.
                                        Node textNode = XFAFormStream.lookForChild(capChild, 3556653);
                                        if (textNode != null) {
                                            captionData = textNode.getTextContent();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The form font is used only when no caption font node was seen.
        if (foundCaptionFont) {
            return;
        }

        capFontInfo = box.getFormFontInfo();
    }

    /**
     * Sets the border width and colours on the widget and derives the four matte flags from the
     * field's border children.
     */
    private void completeFormBorder() {
        //set border
        getDictionary(4643).setIntNumber(39, 1);

         setLineWidth(1);

        if (formBorderFillStr != null) {
            setBackgroundColor(formBorderFillStr);  //this is a background to form
        }

        // A ui border stroke also sets a fixed colour array in dictionary 7451, before the stroke
        // style is applied.
        if (formBorderStrokeStr != null) {
            getDictionary(7451).setFloatArray(4627, new float[]{0.6f, 0.6f, 0.7f});

            setBorderStroke(formBorderStrokeStr);
        }

        boolean hasFormBorder = false;
        //any <border> suppresses the default form border
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);
            switch (child.getNodeName().hashCode()) {
                case -1383304148:
                    hasFormBorder = true;
                    break;

                // A border inside ui decides the mattes. A hidden border moves on to the next
                // child. No edges means all four sides are set. One edge applies its presence to
                // all four sides. Several edges set each of the first four sides that are not
                // hidden, while hidden sides keep their earlier value, 0 at start. For example, a
                // visible edge then a hidden one give {1, 0, 0, 0}.
                case 3732:
                    Element uiEle = (Element) child;
                    NodeList list = uiEle.getElementsByTagName("border");
                    if (list.getLength() > 0) {
                        hasFormBorder = true;
                        Element borderEle = (Element) list.item(0);
                        if (borderEle.getAttribute("presence").equals("hidden")) {
                            // continue applies to the loop over the field's children, so
                            // internalMattes stays unchanged.
                            continue; //no border
                        }

                        NodeList edgeList = borderEle.getElementsByTagName("edge");
                        if (edgeList.getLength() == 0) {
                            internalMattes = new int[]{1, 1, 1, 1};
                        } else if (edgeList.getLength() == 1) {
                            Element edgeEle = (Element) edgeList.item(0);
                            String presence = edgeEle.getAttribute("presence");
                            if (presence.equals("hidden")) {
                                internalMattes = new int[]{0, 0, 0, 0}; //no border
                            } else {
                                internalMattes = new int[]{1, 1, 1, 1}; //create border
                            }
                        } else if (edgeList.getLength() > 1) {

                            for (int j = 0; j < Math.min(edgeList.getLength(), 4); j++) {

                                Element edgeEle = (Element) edgeList.item(j);
                                String presence = edgeEle.getAttribute("presence");
                                if (!presence.equals("hidden")) {
                                    internalMattes[j] = 1;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // With no border of either kind, every side is drawn.
        if (!hasFormBorder) {
            internalMattes = new int[]{1, 1, 1, 1}; //create border
        }

        setMatteBorderDetails(internalMattes);
    }

    /**
     * Draws the caption inside fullBound, in a strip on the side given by captionPlace, sized by
     * reserveValue and inset by the box margins. For the right-strip case, x 100, width 200,
     * reserve 50 and right margin 2 give x 248 and width 48.
     */
    public void drawFormCaption() {

        if (dvr == null) {
            return;
        }

        // Works on a copy, so fullBound stays intact.
        double[] arrs = new double[]{fullBound[0], fullBound[1], fullBound[2], fullBound[3]};

        // Placement codes outside the four cases leave the caption covering the full area.
        if (captionData != null && isVisible) {
            switch (captionPlace) {
                case -1383228885:
                    arrs[3] = reserveValue;
                    arrs[0] += box.getMarginLeft();
                    arrs[1] += box.getMarginBottom();
                    arrs[2] = arrs[2] - box.getMarginLeft() - box.getMarginRight();
                    break;
                case 115029:
                    arrs[1] += (arrs[3] - reserveValue);
                    arrs[3] = reserveValue;
                    arrs[0] += box.getMarginLeft();
                    arrs[1] -= box.getMarginTop();
                    arrs[2] = arrs[2] - box.getMarginLeft() - box.getMarginRight();
                    break;
                case 3317767:
                    arrs[2] = reserveValue;
                    arrs[0] += box.getMarginLeft();
                    arrs[1] += box.getMarginBottom();
                    arrs[3] = arrs[3] - box.getMarginTop() - box.getMarginBottom();
                    break;
                case 108511772:
                    arrs[0] += arrs[2] - reserveValue;
                    arrs[2] = reserveValue;
                    arrs[0] -= box.getMarginRight();
                    arrs[1] += box.getMarginBottom();
                    arrs[2] -= box.getMarginRight();
                    arrs[3] = arrs[3] - box.getMarginTop() - box.getMarginBottom();
                    break;
                default:
                    break;
            }

            // Trimming reassigns captionData, so later callers also see the trimmed text.
            if (captionHAlign == 108511772) {
                if (!isCaptionHTML) { //html does it automatically so leave be
                    captionData = captionData.trim();
                }
            }

            if (isCaptionHTML) { //many <p>
                parseHTML(arrs, capFontInfo, captionData, captionHAlign, captionVAlign);
            } else { //simple <p> or <value>
                GraphicsState gs = new GraphicsState(0, 0);
                gs.setFillType(1);
                alignText(arrs, capFontInfo, captionHAlign, captionVAlign, captionData);
            }
        }
    }

    /**
     * Derives the widget's inner area from coordsXYWH by removing the caption reserve on its side
     * and then the margins. The result goes to setXYWH and back into coordsXYWH, so each call
     * shrinks the area further.
     */
    public void drawForm() {
        double[] arr = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};

        // The reserve is computed only when none was given. Rich text uses the measured block
        // width or height. Plain text uses its measured width for side placements, or the font
        // size for top and bottom placements. The result is capped at the widget width.
        if (reserveValue == 0 && captionData != null) {
            if (isCaptionHTML) {
                Dimension dim = findExdataDimension(coordsXYWH, box, capFontInfo, captionData, captionHAlign, captionVAlign);
                if (captionPlace == 3317767 || captionPlace == 108511772) {
                    reserveValue = dim.getWidth();
                } else if (captionPlace == 115029 || captionPlace == -1383228885) {
                    reserveValue = dim.getHeight();
                }
            } else {
                if (captionPlace == 3317767 || captionPlace == 108511772) {
                    reserveValue = XFAFormStream.getTempTotalWidth(capFontInfo, captionData, decoder, fontCache, pdfFontFactory);
                } else if (captionPlace == 115029 || captionPlace == -1383228885) {
                    reserveValue = capFontInfo.getSize();
                }
            }

            if (reserveValue > coordsXYWH[2]) {
                reserveValue = coordsXYWH[2];
            }
        }

        // Unknown placements are treated like the left strip.
        switch (captionPlace) {
            case -1383228885:
                arr[1] += reserveValue;
                arr[3] -= reserveValue;
                break;
            case 115029:
                arr[3] -= reserveValue;
                break;
            case 3317767:
                arr[0] += reserveValue;
                arr[2] -= reserveValue;
                break;
            case 108511772:
                arr[2] -= reserveValue;
                break;
            default:
                arr[0] += reserveValue;
                arr[2] -= reserveValue;
                break;
        }

        // For a left strip, x 10, y 20, w 200, h 30, a reserve of 60 and margins of 2 give x 72, y
        // 22, w 136, h 26.
        arr[0] += box.getMarginLeft();
        arr[1] += box.getMarginBottom();
        arr[2] = arr[2] - box.getMarginRight() - box.getMarginLeft();
        arr[3] = arr[3] - box.getMarginTop() - box.getMarginBottom();

        setXYWH(arr);

        System.arraycopy(arr, 0, coordsXYWH, 0, 4);
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a PDF text snippet for data, offsetting each line for the given alignment within the
     * widget's bounding width, and returns its bytes. The same bytes serve as stored display text
     * and as input to the Tj decoder.
     */
    public byte[] createFakeDAforXFA(XFontInfo xFontInfo, String data, int hAlign) {

        int indent = 5;

        //fix brackets
        data = data.replace("(","\\(");
        data = data.replace(")","\\)");
        // Carriage returns become line feeds, so a CRLF pair turns into two line feeds and, after
        // the next step, an extra line holding a space.
        data = data.replace('\r', '\n');

        data = data.replace("\n\n","\n \n"); //keep empty lines as separate lines

        // For subtypes 4 and 6, every dot becomes an asterisk.
        if(subtype == 4 || subtype == 6){ //replace chars
            data = data.replaceAll("\\.", "*");
        }

        // The width comes from the current bounding rectangle, so the result depends on whether
        // drawForm has already narrowed it.
        double componentWidth = getBoundingRectangle().width;

        String fakeDA;
        if (data.contains("\n")) {
            // StringTokenizer skips empty tokens, which is why blank lines are given a space
            // first.
            StringTokenizer lines = new StringTokenizer(data, "\n");
            StringBuilder otherLines = new StringBuilder(data.length());
            double diff = 0, lastDiff = 0;
            while (lines.hasMoreTokens()) {
                String nextLine = lines.nextToken();
                double textWidth = XFAFormStream.getPdfFontTotalWidth(xFontInfo, nextLine, decoder, fontCache, pdfFontFactory);

                switch (hAlign) {
                    case -1364013995:
                        // Centring uses (width - textWidth) / 2 - 5 and right alignment uses width
                        // - textWidth - 5. With width 100 and text 40 these give 25 and 55.
                        // Negative offsets become 0, and left alignment stays at 0.
                        diff = (componentWidth - textWidth) / 2 - indent;
                        break;
                    case 108511772:
                        diff = componentWidth - textWidth - indent;
                        break;
                    default:
                        break;
                }

                if (diff < 0) {
                    diff = 0;
                }

                // Td is relative, so each line moves by the change in offset and down by the font
                // size. Lines with offsets 25 then 10 emit 25 then -15.
                String toAdd = (diff - lastDiff) + " -" + (xFontInfo.getSize()) + " Td ";
                otherLines.append(toAdd);
                lastDiff = diff;

                otherLines.append(" [(").append(nextLine).append(")]TJ ");
            }
            fakeDA = otherLines.toString();
        } else {
            double textWidth = XFAFormStream.getPdfFontTotalWidth(xFontInfo, data, decoder, fontCache, pdfFontFactory);
            double diff = 0;

            switch (hAlign) {
                case -1364013995:
                    diff = (componentWidth - textWidth) / 2 - indent;
                    break;
                case 108511772:
                    diff = componentWidth - textWidth - indent;
                    break;
                default:
                    break;
            }

            // A single line gets a Td only when its offset is positive.
            if (diff > 0) {
                fakeDA = diff + " 0 Td " + '(' + data + ")Tj ";
            } else {
                fakeDA = '(' + data + ")Tj ";
            }
        }


        Color c = getTextColor();
        // A missing text colour defaults to black.
        if (c == null) {
            c = Color.BLACK;
        }

        XFAFormStream.resolveFont(xFontInfo, decoder, fontCache, pdfFontFactory);

        int fontSize = xFontInfo.getSize();
        // A font size of 0 is written as 10.
        if (fontSize == 0) {
            fontSize = 10; //set default size
        }

        fakeDA = "BT " + c.getRed() + ' ' + c.getGreen() + ' ' + c.getBlue() + " rg Arial" + ' ' + fontSize + " Tf 1 TFS " + fakeDA;

        // On Windows the platform default charset is used, elsewhere Cp1252. The method returns
        // null only if that encoding is unavailable.
        if (DecoderOptions.isRunningOnWindows) {
            return fakeDA.getBytes();
        } else {
            try {
                return fakeDA.getBytes("Cp1252");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                LogWriter.writeLog("XFA XML Encoding error " + ex);
            }
        }

        return null;
    }


    /**
     * Draws one run of text at textX, textY. The text matrix scales by the font size and
     * translates to that point. The snippet from createFakeDAforXFA, always aligned with
     * captionHAlign, is stored as text value 5137 and decoded through the Tj decoder in state gs.
     * Each call overwrites value 5137, so it keeps the last run drawn.
     */
    private void drawEmbeddedText(float[][] trm, int textX, int textY, final GraphicsState gs, String data, XFontInfo xFontInfo) {
        decoder.incrementTokenNumber();
        PdfFont currentFont = XFAFormStream.resolveFont(xFontInfo, decoder, fontCache, pdfFontFactory);

        textDecoder.setGS(gs);

        TextState currentTextState = new TextState();
        currentTextState.Tm = new float[][]{
                {xFontInfo.getSize(), 0, 0}, //Sx Shx, 0
                {0, xFontInfo.getSize(), 0}, //Shy Sy,  0
                {textX, textY, 1F}};  //tx ty 1

        currentTextState.setTMAtLineStart();

        if (data != null) {
            byte[] fakeDA = createFakeDAforXFA(xFontInfo, data, captionHAlign);
            setTextStreamValue(5137, fakeDA);
            textDecoder.TJ(currentTextState, currentFont, fakeDA, 0, fakeDA.length, false);
        }
    }

    public Node getNode() {
        return node;
    }

    /**
     * Lays out plain text inside formCoords. XFAFormStream.getTotalLines splits it into lines for
     * the area width, hAlign and the measured widths set each line's x, and vAlign sets where the
     * block starts vertically.
     */
    public void alignText(double[] formCoords, XFontInfo fontInfo, int hAlign, int vAlign, String cData) {

        GraphicsState gs = new GraphicsState();
        gs.setFillType(2);
        gs.nonstrokeColorSpace.setColor(fontInfo.getColor());

        double x = formCoords[0];
        double y = formCoords[1];
        double w = formCoords[2];
        double h = formCoords[3];

        float[][] trm = new float[3][3];
        trm[0][0] = (float) fontInfo.getSize();
        trm[1][1] = (float) fontInfo.getSize();

        Font font = new Font(fontInfo.getTypeFace(), fontInfo.getWeight(), fontInfo.getSize());
        AffineTransform af = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(af, false, false);

        // The descent of a sample string is measured with an identity transform. Single lines add
        // it to y to lift the baseline.
        final LineMetrics fontMetrics = font.getLineMetrics("Ayfgqp", frc);
        float descent = fontMetrics.getDescent();

        double fontHeight = font.getSize();

        double totalWidth = XFAFormStream.getTempTotalWidth(fontInfo, cData, decoder, fontCache, pdfFontFactory);

        HashMap<Integer, String> lineMap = XFAFormStream.getTotalLines(w, cData, fontInfo, decoder, fontCache, pdfFontFactory);
        // For a single line, left alignment starts at x, right alignment at x + w - textWidth (x
        // when w is not positive), and centring sits halfway. The baseline is at y + descent, at y
        // + descent + (h - size) / 2 when centred in a taller box, or at y + h - size for the top
        // case. With y 100, h 30, size 10 and descent 2, centring gives 112.
        if (lineMap.size() == 1) {
            switch (hAlign) {
                case 3317767:
                    trm[2][0] = (float) x;
                    break;
                case 108511772:
                    trm[2][0] = w > 0 ? (float) (w - totalWidth + x) : (float) x;
                    break;
                case -1364013995:
                    trm[2][0] = (float) (((w - totalWidth) * 0.5) + x);
                    break;
                default:
                    trm[2][0] = (float) x;
                    break;
            }

            switch (vAlign) {
                case -1383228885:
                    trm[2][1] = (float) (y + descent);
                    break;
                case -1074341483:
                    if(h > 0) {
                    trm[2][1] = h > fontHeight ? (float) (y + descent + (h - fontHeight) * 0.5) : (float) y + descent;
                    }else{
                        trm[2][1] = (float) (y + descent);
                    }
                    break;
                case 115029:
                    if(h > 0) {
                    trm[2][1] = (float) (y + h - fontHeight);
                    }else{
                        trm[2][1] = (float) (y - fontHeight);
                    }
                    break;
                default:
                    break;
            }

            drawEmbeddedText(trm, (int) trm[2][0], (int) trm[2][1], gs, cData, fontInfo);

        } else {

            // For several lines, totalHeight is the size times the line count. The offset from y
            // is h for the top case, totalHeight for the bottom case, and centred otherwise,
            // falling back to h when the block does not fit. Each line steps down one font height
            // before drawing, so with h 50, three lines of size 10 and centring, the baselines sit
            // at y + 30, y + 20 and y + 10.
            int totalHeight = fontInfo.getSize() * lineMap.size();
            switch (vAlign) {
                case -1383228885:
                    if (h < totalHeight) {
                        trm[2][1] = (float) h;
                    } else {
                        trm[2][1] = (float) (h - (h - totalHeight));
                    }
                    break;
                case -1074341483:
                    if (h <= totalHeight) {
                        trm[2][1] = (float) h;
                    } else {
                        trm[2][1] = (float) (h - ((h - totalHeight) * 0.5));
                    }
                    break;
                case 115029:
                    trm[2][1] = (float) h;
                    break;
                default:
                    break;
            }
            trm[2][1] += (float) y;

            // lineMap keys run from 1 to the line count.
            for (int idx = 1; idx <= lineMap.size(); idx++) {
                String text = lineMap.get(idx);

                switch (hAlign) {
                    case 3317767:
                        trm[2][0] = (float) x;
                        break;
                    case 108511772:
                        double tr = XFAFormStream.getTempTotalWidth(fontInfo, text, decoder, fontCache, pdfFontFactory);
                        trm[2][0] = w > 0 ? (float) (w - tr + x) : (float) x;
                        break;
                    case -1364013995:
                        double tc = XFAFormStream.getTempTotalWidth(fontInfo, text, decoder, fontCache, pdfFontFactory);
                        trm[2][0] = (float) (((w - tc) * 0.5) + x);
                        break;
                    default:
                        trm[2][0] = (float) x;
                        break;
                }

                trm[2][1] -= (float) fontHeight;

                drawEmbeddedText(trm, (int) trm[2][0], (int) trm[2][1], gs, text, fontInfo);
            }
        }
    }

    /**
     * Fill type 1 strokes the four edges as separate lines in pdfColor. Type 2 fills the rectangle
     * as one shape. Other types draw nothing, and so does a null renderer.
     */
    public static void drawRectangle(DynamicVectorRenderer render, double[] area, int fillType, PdfColor pdfColor) {
        GraphicsState gs = new GraphicsState();
        switch (fillType) {
            case 1:
                if (pdfColor != null) {
                    gs.setStrokeColor(pdfColor);
                }

                gs.setFillType(1);
                if (render != null) {
                    drawColorLine(render, gs, area[0] + area[2], area[1] + area[3], area[0], area[1] + area[3]);
                    drawColorLine(render, gs, area[0] + area[2], area[1], area[0] + area[2], area[1] + area[3]);
                    drawColorLine(render, gs, area[0], area[1], area[0] + area[2], area[1]);
                    drawColorLine(render, gs, area[0], area[1] + area[3], area[0], area[1]);
                }
                break;
            case 2:
                float[][] ctm = new float[3][3];
                ctm[0][0] = 1;
                ctm[1][1] = 1;
                ctm[2][2] = 1;
                SwingShape pdfShape = new SwingShape();
                pdfShape.appendRectangle((float) area[0], (float) area[1], (float) area[2], (float) area[3]);
                final Shape result = pdfShape.generateShapeFromPath(ctm, 3, 0);

                if (pdfColor != null) {
                    gs.setNonstrokeColor(pdfColor);
                }

                gs.setFillType(2);
                if (render != null) {
                    render.drawShape(new SwingShape(result), gs, 83);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds serialized markup for rich-text captions. Right-aligned plain captions are already
     * trimmed once drawFormCaption has run.
     */
    public String getCaptionData() {
        return captionData;

    }

    public boolean hasBgColor() {
        return hasBgColor;
    }

    public int getSubtype() {
        return subtype;
    }

    /**
     * Reads the border picked under the ui node. The value attribute of the colour node under one
     * sub-node kind becomes formBorderFillStr. The stroke attribute of the edge sub-nodes becomes
     * formBorderStrokeStr, the last one winning.
     */
    private void scanUINodes(Node child) {

        String strokeStr = null;

        Node borderNode = XFAFormStream.singleNodePicker(child, -1383304148);

        int edgeCount = -1;
        boolean isEdgeHidden = false;
        if (borderNode != null) {

            for (int idx = 0; idx < borderNode.getChildNodes().getLength(); idx++) {
                Node bChild = borderNode.getChildNodes().item(idx);
                switch (bChild.getNodeName().hashCode()) {
                    case 3108285:
                        edgeCount++;
                        if (bChild.hasAttributes()) {
                            for (int attrIdx = 0; attrIdx < bChild.getAttributes().getLength(); attrIdx++) {
                                Node bAttr = bChild.getAttributes().item(attrIdx);
                                switch (bAttr.getNodeName().hashCode()) {
                                    case -1276666629:
                                        if (bAttr.getNodeValue().hashCode() == -1217487446) {
                                            isEdgeHidden = true;
                                        }
                                        break;
                                    case -891980232:
                                        strokeStr = bAttr.getNodeValue();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 3143043:
                        Node color = XFAFormStream.lookForChild(bChild, 94842723);
                        if (color != null && color.hasAttributes()) {
                            for (int colIdx = 0; colIdx < color.getAttributes().getLength(); colIdx++) {
                                switch (color.getAttributes().item(colIdx).getNodeName().hashCode()) {
                                    case 111972721:
                                        formBorderFillStr = color.getAttributes().item(colIdx).getNodeValue();
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                        break;
                    default:
                        break;
                }
            }

            // A single hidden edge leaves the stroke string unset for the whole border.
            if (!isEdgeHidden) {
                formBorderStrokeStr = strokeStr;
            }
        }

    }

    /**
     * Draws one segment with a fresh stroke graphics state through an identity matrix.
     * drawColorLine does the same with the caller's state, so its colour can be set.
     */
    public static void drawLine(DynamicVectorRenderer dvr, double fromX, double fromY, double toX, double toY) {
        if (dvr != null) {
            GraphicsState gsl = new GraphicsState(0, 0);
            gsl.setFillType(1);

            SwingShape lineShape = new SwingShape();
            lineShape.moveTo((float) fromX, (float) fromY);
            lineShape.lineTo((float) toX, (float) toY);

            //generate
            float[][] lineCtm = new float[3][3];
            lineCtm[0][0] = 1;
            lineCtm[1][1] = 1;
            lineCtm[2][2] = 1;

            final Shape lineResult = lineShape.generateShapeFromPath(lineCtm, 3, 0);
            dvr.drawShape(new SwingShape(lineResult), gsl, 83);
        }
    }

    public static void drawColorLine(DynamicVectorRenderer dvr, GraphicsState gsl, double fromX, double fromY, double toX, double toY) {
        if (dvr != null) {

            SwingShape lineShape = new SwingShape();
            lineShape.moveTo((float) fromX, (float) fromY);
            lineShape.lineTo((float) toX, (float) toY);

            //generate
            float[][] lineCtm = new float[3][3];
            lineCtm[0][0] = 1;
            lineCtm[1][1] = 1;
            lineCtm[2][2] = 1;

            final Shape lineResult = lineShape.generateShapeFromPath(lineCtm, 3, 0);
            dvr.drawShape(new SwingShape(lineResult), gsl, 83);
        }
    }

    public String getInputPicture() {
        return inputPicture;
    }

    public String getOutputPicture() {
        return outputPicture;
    }

    public boolean isDateTimeField() {
        return isDateTimeField;
    }

    /**
     * Measures a rich-text caption without drawing it. The styled runs from parseExDataToMap are
     * placed on lines. The width is the widest line and the height is the sum of each line's
     * largest font size, both truncated to int. A break run always starts a new line. When the box
     * width is zero nothing wraps; otherwise runs wrap at maxW, the area width less the side
     * margins.
     */
    public Dimension findExdataDimension(double[] coords, XBox box, final XFontInfo fontInfo, final String htmlData, int hAlign, int vAlign) {

        HashMap<Integer, ArrayList<XFAStyle>> lineMap = new HashMap<>();

        HashMap<Integer, XFAStyle> map = XFADraw.parseExDataToMap(fontInfo, htmlData, hAlign);

        double maxW = coords[2] - box.getMarginRight() - box.getMarginLeft();

        if (box.getW() == 0) { //calculate entire height
            for (int idx = 0; idx < map.size(); idx++) {
                XFAStyle style = map.get(idx);
                ArrayList<XFAStyle> list = new ArrayList<>();

                if (style.getStyleData().equals("<br/>")) {
                    style.setStyleData("");
                    list.add(style);
                    lineMap.put(lineMap.size(), list);
                } else {
                    // Keys stay 0..n-1 because each new line is put at the current size, so the
                    // last line is size - 1.
                    if (lineMap.containsKey(lineMap.size() - 1)) {
                        lineMap.get(lineMap.size() - 1).add(style);
                    } else {
                        list.add(style);
                        lineMap.put(lineMap.size(), list);
                    }
                }
            }
        } else {


            double lineLen = 0;

            for (int idx = 0; idx < map.size(); idx++) {

                XFAStyle style = map.get(idx);
                String dataStr = style.getStyleData();
                ArrayList<XFAStyle> list = new ArrayList<>();

                if (style.getStyleData().equals("<br/>")) {
                    style.setStyleData("");
                    list.add(style);
                    lineMap.put(lineMap.size(), list);
                    lineLen = 0;
                } else {
                    //max width against current width
                    double dataLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), dataStr, decoder, fontCache, pdfFontFactory);

                    // A run that fits is appended whole. Here a run exactly as wide as the space
                    // left still fits, while parseHTML requires strictly less.
                    if (dataLen <= maxW - lineLen) {
                        if (lineMap.containsKey(lineMap.size() - 1)) {
                            lineMap.get(lineMap.size() - 1).add(style);
                        } else {
                            list.add(style);
                            lineMap.put(lineMap.size(), list);
                        }
                        lineLen += dataLen;
                    } else {
                        //chop to new lines
                        StringBuilder sb = new StringBuilder();
                        StringBuilder word = new StringBuilder();
                        for (int charIdx = 0; charIdx < dataStr.length(); charIdx++) {
                            String cStr = String.valueOf(dataStr.charAt(charIdx));

                            double wordLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), word.toString(), decoder, fontCache, pdfFontFactory);
                            double charLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), cStr, decoder, fontCache, pdfFontFactory);
                            double availW = maxW - lineLen;

                            lineLen += charLen;

                            // A non-space character that overflows closes the current line with
                            // the finished words and opens an empty line. The line length restarts
                            // at the width of the carried word plus that character. A space never
                            // breaks a line.
                            if (availW < charLen && !cStr.equals(" ")) {
                                XFAStyle temp = new XFAStyle(null, style.getFontInfo(), sb.toString(), hAlign);
                                if (lineMap.containsKey(lineMap.size() - 1)) {
                                    list = lineMap.get(lineMap.size() - 1);
                                    list.add(temp);
                                    lineMap.put(lineMap.size(), new ArrayList<XFAStyle>());
                                } else {
                                    list.add(temp);
                                    lineMap.put(lineMap.size(), list);
                                    lineMap.put(lineMap.size(), new ArrayList<XFAStyle>());
                                }
                                sb = new StringBuilder();
                                word.append(cStr);
                                lineLen = wordLen + charLen;
                            } else if (cStr.equals(" ")) {
                                sb.append(word).append(cStr);
                                word = new StringBuilder();
                            } else {
                                word.append(cStr);
                            }
                        }
                        // Any leftover words go on the last line.
                        if (sb.length() > 0 || word.length() > 0) {
                            sb.append(word);
                            XFAStyle temp = new XFAStyle(null, style.getFontInfo(), sb.toString(), hAlign);
                            if (lineMap.containsKey(lineMap.size() - 1)) {
                                list = lineMap.get(lineMap.size() - 1);
                                list.add(temp);
                            } else {
                                list.add(temp);
                                lineMap.put(lineMap.size(), list);
                            }
                            sb.setLength(0);
                            word.setLength(0);
                        }
                    }
                }
            }
        }

        HashMap<Integer, Integer> lineHeightMap = new HashMap<>();
        HashMap<Integer, Double> lineWidthMap = new HashMap<>();

        for (int idx = 0; idx < lineMap.size(); idx++) {
            int height = 0;
            double width = 0;
            for (XFAStyle style : lineMap.get(idx)) {
                XFontInfo xFontInfo = style.getFontInfo();
                height = xFontInfo.getSize() > height ? xFontInfo.getSize() : height;

                width += XFAFormStream.getTempTotalWidth(xFontInfo, style.getStyleData(), decoder, fontCache, pdfFontFactory);

            }
            lineHeightMap.put(idx, height);
            lineWidthMap.put(idx, width);
        }

        double totalHeight = 0;
        for (Integer lineKey : lineHeightMap.keySet()) {
            totalHeight += lineHeightMap.get(lineKey);
        }

        double totalWidth = 0;
        for (Integer lineKey : lineWidthMap.keySet()) {
            totalWidth = totalWidth < lineWidthMap.get(lineKey) ? lineWidthMap.get(lineKey) : totalWidth;
        }

        return new Dimension((int) totalWidth, (int) totalHeight);
    }

    /**
     * Draws a rich-text caption inside coords. Lines are built as in findExdataDimension but wrap
     * at the full width coords[2]. vAlign places the block vertically, and each line is aligned by
     * hAlign, or by its own alignment when it holds a single run. Each run is then drawn and the
     * cursor advanced by its width.
     */
    public void parseHTML(double[] coords, XFontInfo fontInfo, String htmlData, int hAlign, int vAlign) {

        HashMap<Integer, ArrayList<XFAStyle>> lineMap = new HashMap<>();

        HashMap<Integer, XFAStyle> map = XFADraw.parseExDataToMap(fontInfo, htmlData, hAlign);

        double maxW = coords[2];

        if (box.getW() == 0) { //calculate entire height
            for (int idx = 0; idx < map.size(); idx++) {
                XFAStyle style = map.get(idx);
                ArrayList<XFAStyle> list = new ArrayList<>();

                if (style.getStyleData().equals("<br/>")) {
                    style.setStyleData("");
                    list.add(style);
                    lineMap.put(lineMap.size(), list);
                } else {
                    if (lineMap.containsKey(lineMap.size() - 1)) {
                        lineMap.get(lineMap.size() - 1).add(style);
                    } else {
                        list.add(style);
                        lineMap.put(lineMap.size(), list);
                    }
                }
            }
        } else {

            double lineLen = 0;

            for (int idx = 0; idx < map.size(); idx++) {

                XFAStyle style = map.get(idx);
                String dataStr = style.getStyleData();
                ArrayList<XFAStyle> list = new ArrayList<>();

                if (style.getStyleData().equals("<br/>")) {
                    style.setStyleData("");
                    list.add(style);
                    lineMap.put(lineMap.size(), list);
                    lineLen = 0;
                } else {
                    //max width against current width
                    double dataLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), dataStr, decoder, fontCache, pdfFontFactory);

                    if (dataLen < maxW - lineLen) {
                        if (lineMap.containsKey(lineMap.size() - 1)) {
                            lineMap.get(lineMap.size() - 1).add(style);
                        } else {
                            list.add(style);
                            lineMap.put(lineMap.size(), list);
                        }
                        lineLen += dataLen;
                    } else {
                        //chop to new lines
                        StringBuilder sb = new StringBuilder();

                        // word holds the word being built and sb the words already placed on the
                        // current piece. At a space the word moves into sb. When a non-space
                        // character overflows, sb closes the current line, a new empty line opens,
                        // and the word in progress carries over.
                        StringBuilder word = new StringBuilder();
                        for (int charIdx = 0; charIdx < dataStr.length(); charIdx++) {
                            String cStr = String.valueOf(dataStr.charAt(charIdx));

                            double wordLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), word.toString(), decoder, fontCache, pdfFontFactory);
                            double charLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), cStr, decoder, fontCache, pdfFontFactory);
                            double availW = maxW - lineLen;

                            lineLen += charLen;

                            if (availW < charLen && !cStr.equals(" ")) {
                                XFAStyle temp = new XFAStyle(null, style.getFontInfo(), sb.toString(), hAlign);
                                if (lineMap.containsKey(lineMap.size() - 1)) {
                                    list = lineMap.get(lineMap.size() - 1);
                                    list.add(temp);
                                    lineMap.put(lineMap.size(), new ArrayList<XFAStyle>());
                                } else {
                                    list.add(temp);
                                    lineMap.put(lineMap.size(), list);
                                    lineMap.put(lineMap.size(), new ArrayList<XFAStyle>());
                                }
                                sb = new StringBuilder();
                                word.append(cStr);
                                lineLen = wordLen + charLen;
                            } else if (cStr.equals(" ")) {
                                sb.append(word).append(cStr);
                                word = new StringBuilder();
                            } else {
                                word.append(cStr);
                            }
                        }
                        if (sb.length() > 0 || word.length() > 0) {
                            sb.append(word);
                            XFAStyle temp = new XFAStyle(null, style.getFontInfo(), sb.toString(), hAlign);
                            if (lineMap.containsKey(lineMap.size() - 1)) {
                                list = lineMap.get(lineMap.size() - 1);
                                list.add(temp);
                            } else {
                                list.add(temp);
                                lineMap.put(lineMap.size(), list);
                            }
                            sb.setLength(0);
                            word.setLength(0);
                        }
                    }
                }
            }
        }

        HashMap<Integer, Integer> lineHeightMap = new HashMap<>();
        HashMap<Integer, Double> lineWidthMap = new HashMap<>();

        for (int idx = 0; idx < lineMap.size(); idx++) {
            int height = 0;
            double width = 0;
            for (XFAStyle style : lineMap.get(idx)) {
                XFontInfo xFontInfo = style.getFontInfo();
                height = xFontInfo.getSize() > height ? xFontInfo.getSize() : height;

                width += XFAFormStream.getTempTotalWidth(xFontInfo, style.getStyleData(), decoder, fontCache, pdfFontFactory);

            }
            lineHeightMap.put(idx, height);
            lineWidthMap.put(idx, width);
        }

        double totalHeight = 0;
        for (Integer lineKey : lineHeightMap.keySet()) {
            totalHeight += lineHeightMap.get(lineKey);
        }

        GraphicsState gs = new GraphicsState(0, 0);
        gs.setFillType(2);

        double x = coords[0];
        double y = coords[1];
        double w = coords[2];
        double h = coords[3];

        XRect rect = new XRect(x, y, w, h);

        // The offset passed to moveFromY is h for the top case. For the bottom case it is
        // totalHeight, or h when the block is taller. Otherwise the block is centred in h, with h
        // again when it does not fit. An unknown alignment adds no offset.
        switch (vAlign) {
            case -1383228885:
                if (h < totalHeight) {
                    rect.moveFromY(h);
                } else {
                    rect.moveFromY(h - (h - totalHeight));
                }
                break;
            case -1074341483:
                if (h <= totalHeight) {
                    rect.moveFromY(h);
                } else {
                    rect.moveFromY(h - ((h - totalHeight) * 0.5));
                }
                break;
            case 115029:
                rect.moveFromY(h);
                break;
            default:
                break;
        }


        for (int idx = 0; idx < lineMap.size(); idx++) {

            int lineH = lineHeightMap.get(idx);
            double lineW = lineWidthMap.get(idx);

            // The right and centre offsets use maxW - lineW from x, because rect is reset to x at
            // the end of every line.
            switch (hAlign) {
                case 3317767:
                    rect.setX(x);
                    break;
                case 108511772:
                    rect.moveFromX(maxW - lineW);
                    break;
                case -1364013995:
                    rect.moveFromX((maxW - lineW) * 0.5);
                    break;
                default:
                    break;
            }

            // Each line moves down by its tallest font size before its runs are drawn.
            rect.moveFromY(-lineH);

            if(lineMap.get(idx).size() == 1){ //single style line uses its own alignment
                XFAStyle oneStyle = lineMap.get(idx).get(0);
                switch (oneStyle.getTextAlign()) {
                    case 108511772:
                        rect.setX(x);
                        rect.moveFromX(maxW - lineW);
                        break;
                    case -1364013995:
                        rect.setX(x);
                        rect.moveFromX((maxW - lineW) * 0.5);
                        break;
                    default:
                        break;
                }
            }


            for (XFAStyle style : lineMap.get(idx)) {
                XFontInfo xFontInfo = style.getFontInfo();

                float[][] trm = new float[3][3];
                trm[0][0] = trm[1][1] = xFontInfo.getSize();

                // Each run uses its own font colour and size, and the text position is truncated
                // to int.
                gs.nonstrokeColorSpace.setColor(xFontInfo.getColor());
                drawEmbeddedText(trm, (int) (rect.getX()), (int) rect.getY(), gs, style.getStyleData(), xFontInfo);

                rect.moveFromX(XFAFormStream.getTempTotalWidth(xFontInfo, style.getStyleData(), decoder, fontCache, pdfFontFactory));
            }

            //move cursor pos to start for new line
            rect.setX(x);
        }
    }

    /**
     * Hash of the mark attribute read in updateCheckButton, or the default when it was absent.
     */
    public int getCheckButtonMarkType() {
        return checkButtonMarkType;
    }

    /**
     * The one recognized shape hash, or the default.
     */
    public int getCheckButtonShape() {
        return checkButtonShape;
    }
}
