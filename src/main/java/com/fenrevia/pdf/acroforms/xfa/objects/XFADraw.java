/*
 * Renders one XFA draw node onto a DynamicVectorRenderer. The constructor finds the node's box,
 * shifts its position by anchorType, paints the parent border's fill, then dispatches on the ui or
 * value children to draw text, shapes or images. Plain captions are wrapped and aligned by
 * alignText. exData captions are serialized to HTML, laid out by updateHTMLList and placed by
 * parseHTML, and both paths end in drawEmbeddedText, which feeds a generated text-operator string
 * to the Tj decoder. Borders, fills, lines and rectangles go through static helpers that build
 * GraphicsState and SwingShape objects directly, while parseExDataToMap and getHtmlDataHeight only
 * measure exData captions.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.pdf.acroforms.xfa.ExDataStyle;
import com.fenrevia.pdf.acroforms.xfa.XBox;
import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAStyle;
import com.fenrevia.pdf.acroforms.xfa.XFAUtils;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;
import com.fenrevia.pdf.acroforms.xfa.XRect;
import com.fenrevia.pdf.acroforms.xfa.shadings.XFAShadeContext;
import com.fenrevia.pdf.acroforms.xfa.shadings.XFAShadingFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;
import org.jpedal.examples.handlers.DefaultImageHelper;
import org.jpedal.fonts.PdfFont;
import org.jpedal.io.ColorSpaceConvertor;
import org.jpedal.io.NameLookup;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;
import org.jpedal.objects.TextState;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.SecureTransformerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All drawing happens inside the constructor, so creating an instance is the whole operation.
 * Afterwards the object only holds the parsed caption, font and margin state. The public static
 * methods can be called on their own without an instance.
 */
public class XFADraw {

    /**
     * Supplies the margins used to shrink the text area and the visibility test the constructor
     * runs first.
     */
    private final XBox box;

    /**
     * Receives the generated text operators from drawEmbeddedText, which sets its graphics state
     * before each call.
     */
    private final Tj textDecoder;

    /**
     * Holds x, y, width and height from XFAFormStream.getDynamicCoordsBottom, already shifted by
     * anchorType. It stays all zeros if the node is not visible.
     */
    private double[] coordsXYWH = new double[4];

    /**
     * A separate copy of coordsXYWH taken right after the anchor shift. Borders and arcs are drawn
     * from it.
     */
    private double[] fullBound = new double[4];
    /**
     * The draw element being rendered; every update method reads its children.
     */
    private final Node node;

    /**
     * Replaced by the font child's settings in updateDrawTextEdit. createFakeDAforXFA always takes
     * typeface and size from here, even when a piece carries its own font info.
     */
    private XFontInfo capFontInfo = new XFontInfo();

    /**
     * The initial empty map is overwritten by the caller's map in the constructor, so resolved
     * fonts are shared with the caller between draws.
     */
    private Map<String, PdfFont> fontCache = new HashMap<>();

    /**
     * Used to bump the token number and to measure and resolve fonts for text width calculations.
     */
    private final PdfStreamDecoder decoder;

    /**
     * Divisor applied to line widths to adjust their scaling.
     */
    private static final double DPIADJUST = 1.53;

    /**
     * The output target for every shape, image and text call made by this instance.
     */
    private final DynamicVectorRenderer dvr;

    /**
     * Caption text read from the value child: serialized HTML when isCaptionHTML is true, raw text
     * otherwise. It stays null when there is no caption, and then no text is drawn.
     */
    private String captionData;

    /**
     * Created only on the text and shape paths. The image path leaves it null and never uses it.
     */
    private PdfFontFactory pdfFontFactory;

    /**
     * Selects between parseHTML and alignText for drawing captionData.
     */
    private boolean isCaptionHTML;

    /**
     * Source of the names lookup used to resolve image href values, and the argument for each new
     * PdfFontFactory.
     */
    private final PdfObjectReader currentPdfFile;

    /**
     * Point values read from the para child. Only alignText applies them; together they narrow the
     * width and paraMarginLeft shifts x.
     */
    private double paraMarginLeft;

    private double paraMarginRight;

    /**
     * Decodes and draws the node immediately. The order matters: anchor shift, then the fullBound
     * copy, then the parent fill, then the node's own content, so later drawing sits on top of the
     * parent's fill.
     */
    public XFADraw(Tj textDecoder, Node node, Node pageAreaNode, DynamicVectorRenderer dvr,
                    PdfObjectReader currentPdfFile, PdfStreamDecoder decoder, Map<String, PdfFont> fontCache) {

        this.node = node;
        this.dvr = dvr;
        this.textDecoder = textDecoder;
        this.currentPdfFile = currentPdfFile;
        this.decoder = decoder;
        this.fontCache = fontCache;

        // Incremented even for invisible nodes, because the bump happens before the visibility
        // check.
        decoder.incrementTokenNumber();

        this.box = new XBox(node);

        //Do not draw the node if it is set not to be visible
        if(!box.isVisibleWidget(node)) {
            // Leaving here skips the parent fill and all content. coordsXYWH and fullBound keep
            // their zero defaults.
            return;
        }

        this.coordsXYWH = XFAFormStream.getDynamicCoordsBottom(node, pageAreaNode);

        final Element nodeEle = (Element) node;
        final String ancType = nodeEle.getAttribute("anchorType");

        // Shifts the position so the anchor point lands on the given coordinates. Example: {100,
        // 200, 40, 20} with middleCenter becomes x = 100 - 20 = 80 and y = 200 + 10 = 210. topLeft
        // and any unknown value are left unchanged.
        if (!ancType.isEmpty()) {
            switch (ancType) {
                case "middleCenter":
                    coordsXYWH[0] -= coordsXYWH[2] / 2d;
                    coordsXYWH[1] += coordsXYWH[3] / 2d;
                    break;
                case "bottomCenter":
                    coordsXYWH[0] -= coordsXYWH[2] / 2d;
                    coordsXYWH[1] += coordsXYWH[3];
                    break;
                case "bottomLeft":
                    coordsXYWH[1] += coordsXYWH[3];
                    break;
                case "bottomRight":
                    coordsXYWH[0] -= coordsXYWH[2];
                    coordsXYWH[1] += coordsXYWH[3];
                    break;
                case "topRight":
                    coordsXYWH[0] -= coordsXYWH[2];
                    break;
                case "topCenter":
                    coordsXYWH[0] -= coordsXYWH[2] / 2d;
                    break;
                case "middleRight":
                    coordsXYWH[0] -= coordsXYWH[2];
                    coordsXYWH[1] += coordsXYWH[3] / 2d;
                    break;
                case "middleLeft":
                    coordsXYWH[1] += coordsXYWH[3] / 2d;
                    break;
            }

        }


        // Copied after the anchor shift so both arrays describe the same shifted box.
        this.fullBound = new double[]{coordsXYWH[0], coordsXYWH[1], coordsXYWH[2], coordsXYWH[3]};

        // Only the parent border's fill children are painted here; drawParentBorder ignores edges.
        if (node.getParentNode() != null) {
            final Node borderNode = XFAFormStream.lookForChild(node.getParentNode(), -1383304148); //border
            if (borderNode != null) {
                drawParentBorder(dvr, node.getParentNode(), fullBound); //now does colour fill..
            }
        }

        // Each ui child is routed by its name's hash: one code to updateDrawTextEdit, one to
        // updateDrawShape and one to updateDrawImageEdit. Several matching children each draw, in
        // document order. Unknown names are ignored.
        Node duiNode = XFAFormStream.lookForChild(node, 3732); //ui
        if (duiNode != null && duiNode.hasChildNodes()) {
            for (int i = 0; i < (duiNode.getChildNodes().getLength()); i++) {
                final Node duiChildNode = duiNode.getChildNodes().item(i);
                switch (duiChildNode.getNodeName().hashCode()) {
                    case -1004091177:
                        // Both text-capable branches need a factory first, because font resolution
                        // and width measurement take it as an argument.
                        this.pdfFontFactory = new PdfFontFactory(this.currentPdfFile);
                        updateDrawTextEdit();
                        break;
                    case -1502128971:
                        this.pdfFontFactory = new PdfFontFactory(this.currentPdfFile);
                        updateDrawShape();
                        break;
                    case -878615035:
                        updateDrawImageEdit();
                        break;
                }
            }
        } else {
            // With no usable ui child, a value child is drawn through updateDrawShape, which
            // covers images, arcs, lines, rectangles and text.
            Node valueNode = XFAFormStream.lookForChild(node, 111972721);
            if (valueNode != null) {
                this.pdfFontFactory = new PdfFontFactory(this.currentPdfFile);
                updateDrawShape(); //this sorts both shapes i.e lines and image plus text
            } else {
                //needs to draw it and update the other children too at the same time
                drawBorder(dvr, node, coordsXYWH);
            }
        }

    }

    /**
     * hAlign and vAlign stay local hash codes passed straight into the layout methods. The para
     * margins, caption and font go into fields, because alignText and createFakeDAforXFA read them
     * from there.
     */
    private void updateDrawTextEdit() { //reads font, para and value (exData or text) children, then draws border and text

        // The defaults equal the left and top codes that alignText and parseHTML match, so a para
        // child without these attributes lays text out left and top.
        int hAlign = 3317767; // cache hash codes used in case statement
        int vAlign = 115029; // so it doesn't need to recalculate every run through
        for (int z = 0; z < this.node.getChildNodes().getLength(); z++) {
            final Node child = this.node.getChildNodes().item(z);
            switch (child.getNodeName().hashCode()) {
                // exData wins over text when both are present. A value child with neither leaves
                // captionData unchanged.
                case 111972721:  //value
                    //exData is parsed as html
                    final Node exNode = XFAFormStream.lookForChild(child, -1290477827); //exData
                    if (exNode != null) {
                        // On a transform failure the caption falls back to the exData element's
                        // trimmed text content and is drawn as plain text.
                        try {
                            this.captionData = getTextFromExData(exNode);
                            this.isCaptionHTML = true;
                        } catch (TransformerException e) {
                            this.isCaptionHTML = false;
                            this.captionData = exNode.getTextContent().trim();
                            LogWriter.writeLog("XML parsing error " + e);
                        }
                    } else {
                        final Node textNode = XFAFormStream.lookForChild(child, 3556653); //text
                        if (textNode != null) {
                            this.captionData = textNode.getTextContent();
                        }
                    }
                    break;
                // A later font child replaces an earlier one, because each match overwrites
                // capFontInfo.
                case 3148879:    //font
                    this.capFontInfo = XFontInfo.getFontInfoFromNode(child);
                    break;
                case 3433440:    //para
                    // Attributes are matched by name hash. Margins are converted to points, while
                    // alignment values are kept only as their hash codes.
                    for (int i = 0; i < child.getAttributes().getLength(); i++) {
                        final String atrName = child.getAttributes().item(i).getNodeName();
                        final String atrValue = child.getAttributes().item(i).getNodeValue();
                        switch (atrName.hashCode()) {
                            // This attribute hash sets paraMarginRight.
                            case 975087886:
                                this.paraMarginRight = XFAUtils.convertToPoints(atrValue);
                                break;
                            case 1970934485: // marginLeft
                                this.paraMarginLeft = XFAUtils.convertToPoints(atrValue);
                                break;

                            case -1254185091:
                                // Storing the value's hash lets the later switches compare ints.
                                // Example: "right" becomes the 108511772 tested below.
                                hAlign = atrValue.hashCode(); //hAlign
                                break;
                            case -853376977:
                                vAlign = atrValue.hashCode(); //vAlign
                                break;

                        }
                    }

                    break;
            }
        }

        // The border is drawn before the text, so the caption paints over any border fill.
        drawBorder(this.dvr, this.node, this.fullBound); //set up during contructor

        if (this.captionData != null) {

            // Only right-aligned plain text is trimmed. Trailing spaces would otherwise push the
            // text left of the right edge, while leading spaces are kept for other alignments.
            if (hAlign == 108511772 && !this.isCaptionHTML) {
                this.captionData = this.captionData.trim();
            }

            // Turns escaped angle brackets back into characters for plain captions. HTML captions
            // keep them, because the HTML parser decodes entities itself.
            if (!this.isCaptionHTML) {
                this.captionData = this.captionData.replaceAll("&lt;", "<");
                this.captionData = this.captionData.replaceAll("&gt;", ">");
            }

            final GraphicsState gs = new GraphicsState(0, 0);
            gs.setFillType(1);

            final float[][] trm = new float[3][3];
            trm[2][0] = (float) this.coordsXYWH[0];
            trm[2][1] = (float) this.coordsXYWH[1];

            // For HTML, layout and drawing happen in parseHTML. The gs and trm values set above
            // are not passed on.
            if (this.isCaptionHTML) {
                parseHTML(this.coordsXYWH, this.box, this.capFontInfo, this.captionData, hAlign, vAlign);
            } else {
                trm[0][0] = capFontInfo.getSize();
                trm[1][1] = capFontInfo.getSize();

                alignText(this.coordsXYWH, this.capFontInfo, hAlign, vAlign, captionData, this.box);
            }
        }
    }

    /**
     * Serializes the exData body element to markup text for the HTML parser. It returns an empty
     * string when there is no body, and null only if closing the writer throws.
     */
    private static String getTextFromExData(final Node exNode) throws TransformerException {

        final TransformerFactory transFactory = SecureTransformerFactory.newInstance();
        final Transformer transformer = transFactory.newTransformer();
        String text = null;
        try (final StringWriter buffer = new StringWriter()) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            // A missing body yields an empty string, which leads to no drawn pieces.
            final Node bodyNode = XFAFormStream.lookForChild(exNode, 3029410); // body
            if (bodyNode == null) {
                return "";
            }

            // getElementsByTagName searches the whole subtree, so nested spans are found too, not
            // just direct children.
            final NodeList list = ((Element) bodyNode).getElementsByTagName("span");

            for (int i = 0; i < list.getLength(); i++) {
                final Node spanNode = list.item(i);
                String style = ((Element) spanNode).getAttribute("style");
                // Only an exact style string matches. The span's text is replaced in the source
                // DOM by the same number of plain spaces, so the runs survive the HTML parser.
                // Example: a three-character run becomes "   ".
                if (style.equals("xfa-spacerun:yes")) {
                    final int runLen = spanNode.getTextContent().length();
                    final StringBuilder runs = new StringBuilder(runLen);
                    for (int j = 0; j < runLen; j++) {
                        runs.append(' ');
                    }
                    spanNode.setTextContent(runs.toString());
                }
            }

            // The XML declaration is omitted because the result feeds straight into the HTML
            // parser.
            transformer.transform(new DOMSource(bodyNode), new StreamResult(buffer));
            text = buffer.toString();


        } catch (IOException e) {
            LogWriter.writeLog(e);
        }

        return text;
    }

    /**
     * Paints only the fill of the node's border child, never its edges, within coords. An
     * invisible or hidden border ends the whole method, so later border children are not examined.
     */
    public static void drawParentBorder(final DynamicVectorRenderer dvr, final Node node, final double[] coords) {

        for (int z = 0; z < node.getChildNodes().getLength(); z++) {

            final Node child = node.getChildNodes().item(z);

            switch (child.getNodeName().hashCode()) {
                case -1383304148: //border
                    //check for presence (if present have try render, otherwise ignore)
                    for (int a = 0; a < child.getAttributes().getLength(); a++) {

                        String atrName = child.getAttributes().item(a).getNodeName();
                        String atrValue = child.getAttributes().item(a).getNodeValue();

                        // Returning here skips this border's fill and any further children of the
                        // node.
                        switch (atrName.hashCode()) {
                            case -1276666629: //presence
                                switch (atrValue.hashCode()) {
                                    case -1901805651: //invisible
                                    case -1217487446: //hidden
                                        return;
                                }
                                break;

                        }
                    }

                    // Edge children are matched but left empty, so parent borders contribute only
                    // their fill.
                    for (int c = 0; c < child.getChildNodes().getLength(); c++) {

                        final Node cNode = child.getChildNodes().item(c);

                        switch (cNode.getNodeName().hashCode()) {
                            case 3108285://edge
                                break;
                            case 3143043://fill
                                fill(dvr, coords, cNode);
                                break;
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Draws border edges and fills for the node's border child inside coords. Edges are read in
     * order and drawn one side each, and a single edge element is applied to all four sides.
     */
    public static void drawBorder(final DynamicVectorRenderer dvr, final Node node, final double[] coords) {

        for (int z = 0; z < node.getChildNodes().getLength(); z++) {

            final Node child = node.getChildNodes().item(z);

            switch (child.getNodeName().hashCode()) {
                case -1383304148: //border
                    //check for presence (if present have try render, otherwise ignore)
                    for (int a = 0; a < child.getAttributes().getLength(); a++) {

                        String atrName = child.getAttributes().item(a).getNodeName();
                        String atrValue = child.getAttributes().item(a).getNodeValue();

                        switch (atrName.hashCode()) {
                            case -1276666629: //presence
                                switch (atrValue.hashCode()) {
                                    case -1901805651: //invisible
                                    case -1217487446: //hidden
                                        return;
                                }
                        }
                    }

                    // These values carry across edge children. A later edge without a thickness
                    // attribute reuses the previous edge's thickness.
                    int edgeCount = 0;
                    PdfColor edgeColor = null;
                    double thickness = 1;
                    // A copy, so later changes to the caller's array during drawing cannot move
                    // the edges.
                    double[] temp = {coords[0], coords[1], coords[2], coords[3]};

                    boolean isHidden = false;

                    for (int c = 0; c < child.getChildNodes().getLength(); c++) {

                        final Node cNode = child.getChildNodes().item(c);

                        switch (cNode.getNodeName().hashCode()) {
                            case 3108285://edge
                                edgeCount++;
                                // Only the value hidden suppresses an edge here. isHidden holds
                                // the last edge's state, and that state also gates the four-side
                                // drawing below.
                                final Node presAttr = cNode.getAttributes().getNamedItem("presence");
                                isHidden = (presAttr != null && presAttr.getNodeValue().hashCode() == -1217487446);

                                for (int a = 0; a < cNode.getAttributes().getLength(); a++) {
                                    final Node attr = cNode.getAttributes().item(a);
                                    switch (attr.getNodeName().hashCode()) {
                                        case -1007552652: //thickness
                                            thickness = XFAUtils.convertToPoints(attr.getNodeValue());
                                            break;
                                    }
                                }

                                // An edge whose color child is missing or has no attributes resets
                                // the colour to black, rather than keeping the previous edge's
                                // colour.
                                final Node eColor = XFAFormStream.lookForChild(cNode, 94842723);
                                if (eColor != null && eColor.hasAttributes()) {
                                    edgeColor = setEdgeColor(edgeColor, eColor);
                                } else {
                                    edgeColor = new PdfColor(0, 0, 0); //default edge to black
                                }

                                if (!isHidden) {
                                    // The y axis grows upward here: top runs at y + h and bottom
                                    // at y. Example: box {10, 20, 100, 50} draws the first edge
                                    // from (110, 70) to (10, 70) and the third from (10, 20) to
                                    // (110, 20).
                                    switch (edgeCount) { // edges are listed top, right, bottom, left
                                        case 1: //top side
                                            drawLine(dvr, temp[0] + temp[2], temp[1] + temp[3], temp[0], temp[1] + temp[3], thickness, edgeColor);
                                            break;
                                        case 2: //right side
                                            drawLine(dvr, temp[0] + temp[2], temp[1], temp[0] + temp[2], temp[1] + temp[3], thickness, edgeColor);
                                            break;
                                        case 3: //bottom side
                                            drawLine(dvr, temp[0], temp[1], temp[0] + temp[2], temp[1], thickness, edgeColor);
                                            break;
                                        case 4: //left side
                                            drawLine(dvr, temp[0], temp[1] + temp[3], temp[0], temp[1], thickness, edgeColor);
                                            break;
                                    }
                                }
                                break;

                            case 3143043://fill
                                fill(dvr, coords, cNode);
                                break;
                        }
                    }
                    // With exactly one edge, drawRoundRect strokes all four sides in that edge's
                    // colour and thickness. The top side, already drawn in the loop, is drawn a
                    // second time.
                    if (edgeCount == 1 && !isHidden) {
                        drawRoundRect(dvr, temp, 1, edgeColor, thickness, 0);
                    }

                    break;
            }
        }
    }

    /**
     * Fills coords with a solid colour, a linear or radial shade, or a pattern. The main colour
     * comes from the fill's own color child (default white), and the second colour and direction
     * from the shading child (default black).
     */
    private static void fill(final DynamicVectorRenderer dvr, final double[] coords, final Node cNode) {
        //where you might find color / shading for default coloring (dynamic for most others)
        final Node color = XFAFormStream.lookForChild(cNode, 94842723); // color
        PdfColor fillColorMain = new PdfColor(255, 255, 255);
        PdfColor fillColorSecond = new PdfColor(0, 0, 0);

        // cache hash codes used in case statement
        // so it doesn't need to recalculate every run through
        int mainShading = -1;
        int secondShading = -1;

        if (color != null && color.hasAttributes()) {
            fillColorMain = getFromColorNode(color);
        }

        // Every child is examined. A later shading child replaces the kind chosen by an earlier
        // one, along with its default direction.
        for (int i = 0; i < cNode.getChildNodes().getLength(); i++) {

            final Node fillChild = cNode.getChildNodes().item(i);

            switch (fillChild.getNodeName().hashCode()) {
                case -1102672091: //linear
                    // Each shading kind also sets its default direction or pattern hash, used when
                    // no type attribute is given.
                    mainShading = -1102672091;
                    secondShading = -1166960543; //toRight
                    break;
                case -938579425: //radial
                    mainShading = -938579425;
                    secondShading = -869319976; //toEdge
                    break;
                case -791090288: //pattern
                    mainShading = -791090288;
                    secondShading = 1387629604; //horizontal
                    break;
            }

            // A type attribute on any fill child overrides the direction or pattern hash, even on
            // a child that is not a shading element.
            if (fillChild.hasAttributes() && fillChild.getAttributes().getNamedItem("type") != null) {
                final Node type = fillChild.getAttributes().getNamedItem("type");
                secondShading = type.getNodeValue().hashCode();
            }

            final Node shadeColorNode = XFAFormStream.lookForChild(fillChild, 94842723);
            if (shadeColorNode != null && shadeColorNode.hasAttributes()) {
                fillColorSecond = getFromColorNode(shadeColorNode);
            }

        }

        // Linear and radial both go to drawShadedRect; the direction hash decides which shade it
        // builds.
        if (mainShading != -1) {
            switch (mainShading) {
                case -1102672091: //linear
                    drawShadedRect(dvr, coords, fillColorMain, fillColorSecond, secondShading);
                    break;
                case -938579425: //radial
                    drawShadedRect(dvr, coords, fillColorMain, fillColorSecond, secondShading);
                    break;
                case -791090288: //pattern
                    drawPatternedRect(dvr, coords, fillColorMain, fillColorSecond, secondShading);
                    break;
            }
        } else {
            // With no shading child the area is filled solidly, with white if no colour was given.
            drawRoundRect(dvr, coords, 2, fillColorMain, 1, 0);
        }
    }

    /**
     * Parses the value attribute as comma-separated decimal r,g,b. It returns the passed colour
     * unchanged when there is no value attribute. Fewer than three parts, or a non-integer part,
     * throws.
     */
    private static PdfColor setEdgeColor(PdfColor edgeColor, final Node eColor) {
        for (int col = 0; col < eColor.getAttributes().getLength(); col++) {
            if (eColor.getAttributes().item(col).getNodeName().hashCode() == 111972721) { //value
                final String colStr = eColor.getAttributes().item(col).getNodeValue();
                final String[] parts = colStr.split(",");
                final int[] rgb = new int[3];
                for (int cc = 0; cc < 3; cc++) {
                    rgb[cc] = Integer.parseInt(parts[cc]);
                }
                edgeColor = new PdfColor(rgb[0], rgb[1], rgb[2]);
            }
        }
        return edgeColor;
    }

    /**
     * Same r,g,b parsing as setEdgeColor, but it returns white when the node has no value
     * attribute.
     */
    private static PdfColor getFromColorNode(final Node color) {
        for (int col = 0; col < color.getAttributes().getLength(); col++) {
            if (color.getAttributes().item(col).getNodeName().hashCode() == 111972721) { //value
                final String colStr = color.getAttributes().item(col).getNodeValue();
                final String[] parts = colStr.split(",");
                final int[] rgb = new int[3];
                for (int cc = 0; cc < 3; cc++) {
                    rgb[cc] = Integer.parseInt(parts[cc]);
                }
                return new PdfColor(rgb[0], rgb[1], rgb[2]);
            }
        }
        return new PdfColor(255, 255, 255);
    }

    /**
     * Draws the image inside the value child, taken either from the names lookup by href or from
     * base64 text. It then scales and places it by the aspect attribute within coordsXYWH.
     * Decoding or drawing failures are logged, not thrown.
     */
    private void updateDrawImageEdit() {

        boolean is64 = true;
        byte[] dataBytes = null;
        BufferedImage bi = null;
        final Node vn = XFAFormStream.lookForChild(this.node, 111972721); //value
        Node aspect = null;

        String hrefValue = null;
        String imageString = null;

        if (vn != null) {
            final Node imageNode = XFAFormStream.lookForChild(vn, 100313435); // image
            if (imageNode != null) {
                // An href takes precedence over inline content. An href not found in the lookup
                // leaves both sources null, so nothing is drawn.
                final Node hrefNode = imageNode.getAttributes().getNamedItem("href");
                aspect = imageNode.getAttributes().getNamedItem("aspect");
                if (hrefNode != null) {
                    hrefValue = hrefNode.getNodeValue();
                    NameLookup nameLookup = this.currentPdfFile.getNamesLookup();
                    // The lookup's stored value is treated as the raw image bytes.
                    if (nameLookup.containsKey(hrefValue)) {
                        dataBytes = (byte[]) nameLookup.get(hrefValue);
                        try {
                            final byte s1 = dataBytes[0];
                            final byte s2 = dataBytes[1];
                            // When the first two bytes match either checked pair the data goes to
                            // TiffDecoder; anything else goes to DefaultImageHelper.
                            if ((s1 == 73 && s2 == 73) || (s1 == 77 && s2 == 77)) {
                                TiffDecoder tiffDecoder = new TiffDecoder(dataBytes);
                                bi = tiffDecoder.read();
                            } else {
                                bi = DefaultImageHelper.read(dataBytes);
                            }
                        } catch (Exception e) {
                            LogWriter.writeLog("XML parsing error " + e);
                        }
                        // Marks the bytes as already raw, so the block below skips base64
                        // decoding. That block decodes them again.
                        is64 = false;
                    }
                } else {
                    // Inline image text is taken as base64 and decoded below.
                    imageString = imageNode.getTextContent();
                }
            }
        }

        try {
            // With neither source, the method ends without drawing.
            if (imageString != null || dataBytes != null) {
                try {
                    if (is64) {
                        dataBytes = XFAFormStream.decode64(imageString);
                    }

                    // Data shorter than two bytes throws here and is only logged by the inner
                    // catch.
                    final byte s1 = dataBytes[0];
                    final byte s2 = dataBytes[1];
                    if ((s1 == 73 && s2 == 73) || (s1 == 77 && s2 == 77)) {
                        final TiffDecoder tiffDecoder = new TiffDecoder(dataBytes);
                        bi = tiffDecoder.read();
                    } else {
                        bi = DefaultImageHelper.read(dataBytes);
                    }

                    // Starts with the image stretched to the full box. The aspect handling below
                    // may replace both scales.
                    final GraphicsState gs = new GraphicsState();
                    gs.CTM[0][0] = (float) coordsXYWH[2];
                    gs.CTM[1][1] = (float) coordsXYWH[3];

                    // Starts at the box's corner. Only the width and fit modes move y, so the
                    // image's top edge lines up with the box's top.
                    int x = (int) coordsXYWH[0];  //using box values but should use actual values for MC & BR not TL
                    int y = (int) coordsXYWH[1];

                    // A missing aspect behaves like fit: proportionate scaling, with the result
                    // aligned to the top of the box.
                    if (aspect == null) { //same as fit but no attribute
                        final Rectangle rectA = XFAUtils.proportionate(bi.getWidth(), bi.getHeight(), coordsXYWH[2], coordsXYWH[3]);
                        y = (int) (coordsXYWH[1] + coordsXYWH[3] - rectA.getHeight());
                        gs.CTM[0][0] = (float) rectA.getWidth();
                        gs.CTM[1][1] = (float) rectA.getHeight();
                    } else {
                        switch (aspect.getNodeValue()) {
                            // Stretches to the full box, ignoring the image's proportions.
                            case "none":
                                gs.CTM[0][0] = (float) coordsXYWH[2];
                                gs.CTM[1][1] = (float) coordsXYWH[3];
                                break;
                            // Scales to the box height and keeps the ratio; y stays at the bottom.
                            // Example: a 200x200 image in a 100x50 box gives scale 0.25 and draws
                            // 50x50.
                            case "height":
                                double scaleH = coordsXYWH[3] / bi.getHeight();
                                gs.CTM[0][0] = (float) (bi.getWidth() * scaleH);
                                gs.CTM[1][1] = (float) coordsXYWH[3];
                                break;
                            // Scales to the box width, then moves y so the top edges meet.
                            // Example: a 200x200 image in a 100x50 box gives scale 0.5 and a
                            // height of 100, so y becomes y + 50 - 100 = y - 50.
                            case "width":
                                double scaleW = coordsXYWH[2] / bi.getWidth();
                                gs.CTM[0][0] = (float) coordsXYWH[2];
                                gs.CTM[1][1] = (float) (bi.getHeight() * scaleW);
                                y = (int) (coordsXYWH[1] + coordsXYWH[3] - gs.CTM[1][1]);
                                break;
                            case "fit":
                                final Rectangle rectA = XFAUtils.proportionate(bi.getWidth(), bi.getHeight(), coordsXYWH[2], coordsXYWH[3]);
                                y = (int) (coordsXYWH[1] + coordsXYWH[3] - rectA.getHeight());
                                gs.CTM[0][0] = (float) rectA.getWidth();
                                gs.CTM[1][1] = (float) rectA.getHeight();
                                break;
                        }
                    }

                    // The position is written both to gs.x/gs.y and to the CTM translation, and x
                    // and y are truncated to ints.
                    gs.x = x;
                    gs.y = y;
                    gs.CTM[2][0] = x;
                    gs.CTM[2][1] = y;
                    // Images of the custom type are converted to ARGB before they reach the
                    // renderer.
                    if (bi.getType() == BufferedImage.TYPE_CUSTOM) {
                        bi = ColorSpaceConvertor.convertToARGB(bi);
                    }

                    this.dvr.drawImage(1, bi, gs, false, null, -1);
                } catch (Exception ex) {
                    LogWriter.writeLog("Negative size error " + ex);
                }
            }
        } catch (Exception e) {
            LogWriter.writeLog("Exception in image data " + e);
        }

    }

    /**
     * Walks the value child's children in order and draws each recognised one. Unrecognised
     * children are skipped.
     */
    private void updateDrawShape() {
        final Node valueNode = XFAFormStream.lookForChild(this.node, 111972721); // value
        if (valueNode != null) {
            final NodeList childList = valueNode.getChildNodes();
            for (int z = 0; z < childList.getLength(); z++) {
                final String cName = childList.item(z).getNodeName();
                switch (cName.hashCode()) {
                    case 100313435:    //image
                        drawImage(childList, z);
                        break;

                    case 96850: //arc
                        drawArc(childList, z);

                        break;
                    case 3321844:    //line
                        // The line is built from this.node's edge, color and box, not from the
                        // line child itself.
                        drawLine();
                        break;

                    case 1121299823:    //rectangle
                        drawShape(childList, z);

                        break;
                    // Text content reruns updateDrawTextEdit, which reparses value, font and para
                    // and draws the border too. A value child holding both exData and text
                    // triggers it twice.
                    case -1290477827:    //exData
                    case 3556653:    //text

                        updateDrawTextEdit();
                        break;
                }
            }
        }
    }

    /**
     * Renders an arc into an off-screen ARGB image the size of fullBound, then draws that image at
     * fullBound's position. The outline is always black, and a fill colour comes only from the
     * fill child.
     */
    private void drawArc(final NodeList childList, final int z) {
        // fullBound width and height must be at least 1 after int truncation, otherwise creating
        // the image throws.
        final BufferedImage arcImage = new BufferedImage((int) this.fullBound[2], (int) this.fullBound[3], BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = arcImage.createGraphics();

        double startAngle = 0;
        double sweepAngle = 360;
        boolean isCircle = false;
        Color fillColor = null;
        final Node arcNode = childList.item(z);

        for (int a = 0; a < arcNode.getAttributes().getLength(); a++) {
            final String aName = arcNode.getAttributes().item(a).getNodeName();
            final String aValue = arcNode.getAttributes().item(a).getNodeValue();

            // Two attribute hashes parse into startAngle and sweepAngle, in degrees as Arc2D
            // expects. The defaults of 0 and 360 draw a full ellipse.
            switch (aName.hashCode()) {
                case -1601031791:
                    startAngle = Double.parseDouble(aValue);
                    break;
                case 1180683591:
                    sweepAngle = Double.parseDouble(aValue);
                    break;
                case -1498085729: //circular
                    // The mere presence of this attribute makes the arc circular, whatever its
                    // value.
                    isCircle = true;
                    break;

            }
        }

        // Only the fill child's color is read, and it must carry an r,g,b value attribute. Edge
        // children are matched but not used.
        for (int c = 0; c < arcNode.getChildNodes().getLength(); c++) {
            final Node temp = arcNode.getChildNodes().item(c);
            switch (temp.getNodeName().hashCode()) {
                case 3143043: //fill
                    final Node colorNode = XFAFormStream.lookForChild(temp, 94842723);
                    if (colorNode != null && colorNode.hasAttributes()) {
                        final String colStr = colorNode.getAttributes().getNamedItem("value").getNodeValue();
                        final String[] rgbs = colStr.split(",");
                        fillColor = new Color(Integer.parseInt(rgbs[0]), Integer.parseInt(rgbs[1]), Integer.parseInt(rgbs[2]));
                    }
                    break;
                case 3108285:

                    break;
            }
        }

        // A circle uses the smaller side as its diameter, placed at the image's origin. Example:
        // fullBound 80x40 gives a 40x40 circle at (0, 0).
        if (isCircle) { //0, 0 always default
            g2.setColor(Color.BLACK);
            final double min = Math.min(this.fullBound[2], this.fullBound[3]);

            final Arc2D arc = new Arc2D.Double(0, 0, min, min, startAngle, sweepAngle, Arc2D.OPEN);
            g2.draw(arc);
            if (fillColor != null) {
                // The fill is painted after the black outline, over the same arc shape.
                g2.setColor(fillColor);
                g2.fill(arc);
            }
        } else {  //0,0 always default
            g2.setColor(Color.BLACK);
            final Arc2D arc = new Arc2D.Double(0, 0, this.fullBound[2], this.fullBound[3], startAngle, sweepAngle, Arc2D.OPEN);
            g2.draw(arc);
            if (fillColor != null) {
                g2.setColor(fillColor);
                g2.fill(arc);
            }
        }

        // The image is placed through gs.x/gs.y and scaled to fullBound's size by the CTM, whose
        // translation is left at zero.
        final GraphicsState arcGS = new GraphicsState();
        arcGS.x = (float) this.fullBound[0];
        arcGS.y = (float) this.fullBound[1];

        arcGS.CTM[2][0] = 0;
        arcGS.CTM[2][1] = 0;
        arcGS.CTM[0][0] = (float) this.fullBound[2];
        arcGS.CTM[1][1] = (float) this.fullBound[3];

        this.dvr.drawImage(1, arcImage, arcGS, false, null, -1);

    }

    /**
     * Draws one straight line across the box inside its top and bottom margins. Thickness and
     * colour come from the first edge and color elements found anywhere under the node.
     */
    private void drawLine() {
        final double[] arr = new double[4];
        System.arraycopy(this.coordsXYWH, 0, arr, 0, 4);
        double thickness = 1;
        PdfColor lineColor = new PdfColor(0, 0, 0);
        // getElementsByTagName searches all descendants, so this can pick up an edge nested deeper
        // than the line's own element.
        final Node edge = ((Element) this.node).getElementsByTagName("edge").item(0);
        if (edge != null && edge.hasAttributes()) {
            final Node thickAtr = edge.getAttributes().getNamedItem("thickness");
            if (thickAtr != null) {
                thickness = XFAUtils.convertToPoints(thickAtr.getNodeValue());
            }
        }
        final Node color = ((Element) this.node).getElementsByTagName("color").item(0);
        if (color != null) {
            Element colorEle = (Element) color;
            String value = colorEle.getAttribute("value");
            if (!value.isEmpty()) {
                String[] str = value.split(",");
                lineColor = new PdfColor(Integer.parseInt(str[0]), Integer.parseInt(str[1]), Integer.parseInt(str[2]));
            }
        }

        // Example: y 100, height 30, bottom margin 2 and top margin 3 give y 102 and height 25.
        arr[1] = arr[1] + this.box.getMarginBottom();
        arr[3] = arr[3] - this.box.getMarginBottom() - this.box.getMarginTop();

        // The line runs from the lower-left to the upper-right corner of the adjusted box. A zero
        // height gives a horizontal line, and a zero width a vertical one.
        drawLine(this.dvr, arr[0], arr[1], arr[0] + arr[2], arr[1] + arr[3], thickness, lineColor);
    }

    /**
     * Draws the rectangle child over coordsXYWH: an outline if an edge child exists, a solid fill
     * if a fill colour is given, and a black outline if neither is present.
     */
    private void drawShape(final NodeList childList, final int z) {

        final Node rect = childList.item(z);

        PdfColor edgeColor = new PdfColor(0, 0, 0);
        PdfColor rectFillColor = null;

        boolean hasEdge = false;
        // With cornerArc fixed at 0, drawRoundRect always takes its straight-line path, never the
        // rounded-rectangle one.
        final double cornerArc = 0;

        for (int r = 0; r < rect.getChildNodes().getLength(); r++) {
            final Node rectChild = rect.getChildNodes().item(r);

            switch (rectChild.getNodeName().hashCode()) {
                // Any edge child turns the outline on. Its colour defaults to black, and its
                // thickness is not read, so the outline is always 1.
                case 3108285: //edge
                    hasEdge = true;
                    final Node colorNode = XFAFormStream.lookForChild(rectChild, 94842723);
                    if (colorNode != null && colorNode.hasAttributes()) {
                        final String colStr = colorNode.getAttributes().getNamedItem("value").getNodeValue();
                        final String[] rgbs = colStr.split(",");
                        edgeColor = new PdfColor(Integer.parseInt(rgbs[0]), Integer.parseInt(rgbs[1]), Integer.parseInt(rgbs[2]));
                    }
                    break;
                // A fill is used only if its color carries a value attribute.
                case 3143043: //fill
                    final Node color = XFAFormStream.lookForChild(rectChild, 94842723);

                    if (color != null && color.hasAttributes() && color.getAttributes().getNamedItem("value") != null) {

                        final String colStr = color.getAttributes().getNamedItem("value").getNodeValue();
                        final String[] rgbs = colStr.split(",");
                        rectFillColor = new PdfColor(Integer.parseInt(rgbs[0]), Integer.parseInt(rgbs[1]), Integer.parseInt(rgbs[2]));

                    }
                    break;
            }
        }

        // The outline is drawn first, so a fill drawn afterwards paints over it.
        if (hasEdge) {
            drawRoundRect(this.dvr, this.coordsXYWH, 1, edgeColor, 1, cornerArc);
        }

        if (rectFillColor != null) {
            drawRoundRect(this.dvr, this.coordsXYWH, 2, rectFillColor, 1, cornerArc);
        }

        if (!hasEdge && rectFillColor == null) {
            drawRoundRect(this.dvr, this.coordsXYWH, 1, new PdfColor(0, 0, 0), 1, cornerArc); //draw a black outline if it has neither edge nor fill (edge case)
        }
    }

    /**
     * Decodes the base64 image child at index z and places it in coordsXYWH, using the same aspect
     * rules as updateDrawImageEdit. Failures are logged.
     */
    private void drawImage(final NodeList childList, final int z) {
        final Node aspect = childList.item(z).getAttributes().getNamedItem("aspect");
        final String imageString = childList.item(z).getTextContent();

        try {
            // Strings of length 0 or 1 are skipped without decoding.
            if (imageString != null && imageString.length() > 1) {
                final byte[] dataBytes = XFAFormStream.decode64(imageString);
                final byte s1 = dataBytes[0];
                final byte s2 = dataBytes[1];
                BufferedImage bi;
                // The same two-byte check picks TiffDecoder or DefaultImageHelper, as in
                // updateDrawImageEdit.
                if ((s1 == 73 && s2 == 73) || (s1 == 77 && s2 == 77)) {
                    final TiffDecoder tiffDecoder = new TiffDecoder(dataBytes);
                    bi = tiffDecoder.read();
                } else {
                    bi = DefaultImageHelper.read(dataBytes);
                }

                final GraphicsState gs = new GraphicsState();
                gs.CTM[0][0] = (float) this.coordsXYWH[2];
                gs.CTM[1][1] = (float) this.coordsXYWH[3];
                // This x is overwritten below, once the aspect handling has settled the final
                // position.
                gs.x = (float) this.coordsXYWH[0];

                int x = (int) this.coordsXYWH[0];  //using box values but should use actual values for MC & BR not TL
                int y = (int) this.coordsXYWH[1];

                if (aspect == null) { //same as fit but no attribute
                    final Rectangle rectA = XFAUtils.proportionate(bi.getWidth(), bi.getHeight(), this.coordsXYWH[2], this.coordsXYWH[3]);
                    y = (int) (this.coordsXYWH[1] + this.coordsXYWH[3] - rectA.getHeight());
                    gs.CTM[0][0] = (float) rectA.getWidth();
                    gs.CTM[1][1] = (float) rectA.getHeight();
                } else {
                    switch (aspect.getNodeValue()) {
                        case "none":
                            gs.CTM[0][0] = (float) this.coordsXYWH[2];
                            gs.CTM[1][1] = (float) this.coordsXYWH[3];
                            break;
                        case "height":
                            double scaleH = this.coordsXYWH[3] / bi.getHeight();
                            gs.CTM[0][0] = (float) (bi.getWidth() * scaleH);
                            gs.CTM[1][1] = (float) this.coordsXYWH[3];
                            break;
                        case "width":
                            double scaleW = this.coordsXYWH[2] / bi.getWidth();
                            gs.CTM[0][0] = (float) this.coordsXYWH[2];
                            gs.CTM[1][1] = (float) (bi.getHeight() * scaleW);
                            y = (int) (this.coordsXYWH[1] + this.coordsXYWH[3] - gs.CTM[1][1]);
                            break;
                        case "fit":
                            final Rectangle rectA = XFAUtils.proportionate(bi.getWidth(), bi.getHeight(), this.coordsXYWH[2], this.coordsXYWH[3]);
                            y = (int) (this.coordsXYWH[1] + this.coordsXYWH[3] - rectA.getHeight());
                            gs.CTM[0][0] = (float) rectA.getWidth();
                            gs.CTM[1][1] = (float) rectA.getHeight();
                            break;
                    }
                }
                gs.x = x;
                gs.y = y;
                gs.CTM[2][0] = x;
                gs.CTM[2][1] = y;
                if (bi.getType() == BufferedImage.TYPE_CUSTOM) {
                    bi = ColorSpaceConvertor.convertToARGB(bi);
                }
                this.dvr.drawImage(1, bi, gs, false, null, -1);
            }

        } catch (Exception e) {
            LogWriter.writeLog("XML parsing error " + e);
        }
    }

    /**
     * Draw a Line (polygon)
     *
     * @param dvr      the dynamic vector Renderer to draw to
     * @param fromX    - first point's x
     * @param fromY    - first point's y
     * @param toX      - second point's x
     * @param toY      - second point's y
     * @param thick    - the thickness of the line
     * @param pdfColor - the color
     */
    private static void drawLine(final DynamicVectorRenderer dvr, final double fromX, final double fromY, final double toX, final double toY, final double thick, final PdfColor pdfColor) {
        // Builds a two-point path under an identity matrix and strokes it on the renderer. A null
        // colour leaves the GraphicsState's default stroke colour in place.
        final GraphicsState gs = new GraphicsState();
        gs.setFillType(1);
        if (pdfColor != null) {
            gs.setStrokeColor(pdfColor);
        }
        // The thickness is divided by DPIADJUST. Example: a thickness of 1.53 gives a line width
        // of 1.0.
        gs.setLineWidth((float) (thick / DPIADJUST));
        final SwingShape lineShape = new SwingShape();
        lineShape.moveTo((float) fromX, (float) fromY);
        lineShape.lineTo((float) toX, (float) toY);

        // The scaling value is passed to generateShapeFromPath together with the identity matrix.
        float scaling = 3f;

        float[][] lineCtm = new float[3][3];
        lineCtm[0][0] = 1.0f;
        lineCtm[1][1] = 1.0f;
        lineCtm[2][2] = 1.0f;

        Shape lineResult = lineShape.generateShapeFromPath(lineCtm, scaling, 0);
        dvr.drawShape(new SwingShape(lineResult), gs, 83);
    }

    /**
     * Lays out a plain caption inside the box and para margins. A single line is placed directly
     * by the alignment codes; several lines are stacked downward from a start height computed from
     * the line count. Any vAlign value other than top, middle or bottom leaves the vertical offset
     * at 0.
     */
    private void alignText(final double[] formCoords, final XFontInfo fontInfo, final int hAlign, final int vAlign, final String captionData, final XBox box) {

        //DRAW EMBEDDED FONT CODE
        final GraphicsState gs = new GraphicsState(0, 0);
        gs.setFillType(2);
        gs.nonstrokeColorSpace.setColor(fontInfo.getColor()); //add color to render

        // Example: x 10, box left margin 2, para left 3 and width 100 with right margins 2 and 1
        // give x 15 and w 92.
        double x = formCoords[0] + box.getMarginLeft() + this.paraMarginLeft;//(box is 0 if setting is off)
        double y = formCoords[1] + box.getMarginBottom();
        double w = formCoords[2] - box.getMarginRight() - box.getMarginLeft() - this.paraMarginLeft - this.paraMarginRight;
        double h = formCoords[3] - box.getMarginTop() - box.getMarginBottom();

        final float[][] trm = new float[3][3];
        trm[0][0] = fontInfo.getSize();
        trm[1][1] = fontInfo.getSize();

        // A small fixed fraction of the font size, used as lift above the bottom edge. Example:
        // size 10 gives 0.2.
        final float descent = fontInfo.getSize() * 0.02f;

        double fontHeight = fontInfo.getSize();
        // Width of the whole caption in the resolved font, used only for single-line horizontal
        // placement.
        double totalWidth = XFAFormStream.getTempTotalWidth(fontInfo, captionData, this.decoder, this.fontCache, this.pdfFontFactory);

        HashMap<Integer, String> lineMap = new HashMap<>();

        if (box.hasMinW) {
            lineMap.put(1, captionData);
        } else {
            lineMap = XFAFormStream.getTotalLines(w, captionData, fontInfo, this.decoder, this.fontCache, this.pdfFontFactory);
        }

        // getTotalLines returns lines keyed from 1, which both branches rely on.
        if (lineMap.size() == 1) {
            // Example: w 100, text width 40, x 10 gives 40 when centred and 70 when right-aligned.
            // Left and unknown values use 10.
            switch (hAlign) {
                case -1364013995:  //hAlign == center
                    trm[2][0] = (float) ((w - totalWidth) / 2f + x);
                    break;
                case 108511772:  //hAlign == right
                    // A zero or negative width falls back to x, so right alignment never starts
                    // left of the area.
                    trm[2][0] = w > 0d ? (float) ((w - totalWidth) + x) : (float) x;
                    break;
                case 3317767:  //hAlign == left
                    trm[2][0] = (float) x;
                    break;
                default:
                    trm[2][0] = (float) x;
                    break;
            }
            // Example: y 5, h 30 and font 10 give middle at 5 + 10 = 15 and top at 5 + 30 - 10 =
            // 25. Middle with h no larger than the font falls back to y plus descent.
            switch (vAlign) {
                case -1074341483:   // vAlign == middle
                    if (h > 0d) {
                        trm[2][1] = (h > fontHeight) ? (float) (y + (h - fontHeight) / 2f) : (float) y + descent;
                    } else {
                        trm[2][1] = (float) (y + fontHeight);
                    }
                    break;
                case 115029:    // vAlign == top
                    if (h > 0d) {
                        trm[2][1] = (float) (y + h - fontHeight);
                    } else {
                        trm[2][1] = (float) (y - fontHeight);
                    }
                    break;
                case -1383228885:   // vAlign == bottom
                    trm[2][1] = (float) (y + descent);
                    break;
            }

            drawEmbeddedText((int) trm[2][0], (int) trm[2][1], gs, lineMap.get(1), fontInfo);
        } else {
            // The block height is the font size times the line count. Example: size 10 with 3
            // lines gives 30.
            int totalHeight = (fontInfo.getSize()) * lineMap.size();

            // Sets the top of the text block relative to y. Example: h 50 and block 30 give middle
            // 50 - 10 = 40, top 50 and bottom 30. Bottom with an overflowing block starts at h.
            switch (vAlign) {
                case -1074341483:   // vAlign == middle
                    if (h > totalHeight) {
                        trm[2][1] = (float) (h - ((h - totalHeight) / 2f));
                    } else {
                        trm[2][1] = (float) h;
                    }
                    break;
                case 115029:    // vAlign == top
                    trm[2][1] = (float) h;
                    break;
                case -1383228885:   // vAlign == bottom
                    if (h < totalHeight) {
                        trm[2][1] = (float) h;
                    } else {
                        trm[2][1] = (float) (h - (h - totalHeight));
                    }
                    break;
            }
            // Added after the switch, so every case is measured from the area's bottom edge.
            trm[2][1] += y;

            // Each line is measured on its own for centre and right alignment, so lines of
            // different widths line up on their own axis.
            for (int z = 1; z <= lineMap.size(); z++) {
                final String text = lineMap.get(z);
                switch (hAlign) {
                    case -1364013995:     // hAlign == center
                        final double tc = XFAFormStream.getTempTotalWidth(fontInfo, text, this.decoder, this.fontCache, this.pdfFontFactory);
                        trm[2][0] = (float) ((w - tc) / 2f + x);
                        break;
                    case 108511772:    // hAlign == right
                        final double tr = XFAFormStream.getTempTotalWidth(fontInfo, text, this.decoder, this.fontCache, this.pdfFontFactory);
                        trm[2][0] = w > 0d ? (float) ((w - tr) + x) : (float) x;
                        break;
                    case 3317767:     // hAlign == left
                    default:
                        trm[2][0] = (float) x;
                        break;
                }

                // The baseline moves down one font height before drawing. Example: with the top at
                // y + 40, the first baseline is y + 30.
                trm[2][1] -= fontHeight;

                drawEmbeddedText((int) trm[2][0], (int) trm[2][1], gs, text, fontInfo);
            }
        }
    }

    /**
     * Draws one piece of text at an integer position. It resolves the font, sets a text matrix
     * scaled by the piece's font size, and passes a generated operator string to the Tj decoder.
     */
    private void drawEmbeddedText(final int textX, final int textY, final GraphicsState gs, final String data, final XFontInfo fontInfo) {

        // Bumped once per drawn piece, like the constructor's bump for each node.
        this.decoder.incrementTokenNumber();
        final PdfFont currentFont = XFAFormStream.resolveFont(fontInfo,
                this.decoder, this.fontCache, this.pdfFontFactory);

        this.textDecoder.setGS(gs);

        final TextState currentTextState = new TextState();
        // The matrix scales by the font size in both axes and translates to (textX, textY).
        // setTMAtLineStart records it as the line start.
        currentTextState.Tm = new float[][]{{fontInfo.getSize(), 0, 0}, {0f, fontInfo.getSize(), 0}, {textX, textY, 1f}};
        currentTextState.setTMAtLineStart();

        final byte[] fakeDA = createFakeDAforXFA(data);

        // A null result comes only from the encoding failure in createFakeDAforXFA, and then the
        // piece is skipped.
        if (fakeDA != null) {
            this.textDecoder.TJ(currentTextState, currentFont, fakeDA, 0, fakeDA.length, false);
        }
    }

    /**
     * Wraps the text in a small content-stream string for the text decoder, escaping parentheses
     * and prefixing colour and font operators. The typeface and size always come from capFontInfo.
     */
    private byte[] createFakeDAforXFA(String data) {

        // Escapes parentheses so a bracket in the caption cannot end the string literal early.
        data = data.replace("(", "\\(");
        data = data.replace(")", "\\)");

        String fakeDA = '(' + data + ")tj";

        fakeDA = "BT 0 0 0 RG " + this.capFontInfo.getTypeFace() + " " + this.capFontInfo.getSize() + " Tf 1 TFS " + fakeDA;
        // On Windows the platform default charset is used; elsewhere Cp1252, and an unsupported
        // charset returns null.
        if (DecoderOptions.isRunningOnWindows) {
            return fakeDA.getBytes();
        } else {
            try {
                return fakeDA.getBytes("Cp1252");
            } catch (UnsupportedEncodingException ex) {
                LogWriter.writeLog("XML parsing encoding exception " + ex);
                return null;
            }
        }
    }

    /**
     * Strokes (fillType 1) or fills (fillType 2) the area. Any other fillType sets no colour and
     * draws only when cornerArc is positive. A null renderer draws nothing.
     */
    private static void drawRoundRect(final DynamicVectorRenderer render, final double[] area, final int fillType, final PdfColor pdfColor, final double thickness, final double cornerArc) {

        final GraphicsState gs = new GraphicsState();
        gs.setFillType(fillType);
        switch (fillType) {
            case 1:
                gs.setStrokeColor(pdfColor);
                break;
            case 2:
                gs.setNonstrokeColor(pdfColor);
                break;
        }
        if (render != null) {
            // Only a positive cornerArc uses RoundRectangle2D, and its bounds are truncated to
            // ints.
            if (cornerArc > 0) {

                final RoundRectangle2D rect = new RoundRectangle2D.Double((int) area[0], (int) area[1], (int) area[2], (int) area[3], cornerArc, cornerArc);
                render.drawShape(new SwingShape(rect), gs, 83);

            } else {
                switch (fillType) {
                    // Draws the four sides in the same top, right, bottom, left order and
                    // direction as drawBorder, so thickness goes through drawLine's DPIADJUST
                    // scaling.
                    case 1: //stroke line (use other line drawer)

                        drawLine(render, area[0] + area[2], area[1] + area[3], area[0], area[1] + area[3], thickness, pdfColor);
                        drawLine(render, area[0] + area[2], area[1], area[0] + area[2], area[1] + area[3], thickness, pdfColor);
                        drawLine(render, area[0], area[1], area[0] + area[2], area[1], thickness, pdfColor);
                        drawLine(render, area[0], area[1] + area[3], area[0], area[1], thickness, pdfColor);

                        break;
                    // The fill path ignores thickness and appends the area as a rectangle under an
                    // identity matrix.
                    case 2:
                        final float[][] ctm = new float[3][3];
                        ctm[0][0] = 1;
                        ctm[1][1] = 1;
                        ctm[2][2] = 1;
                        final SwingShape pdfShape = new SwingShape();
                        pdfShape.appendRectangle((float) area[0], (float) area[1], (float) area[2], (float) area[3]);
                        final Shape result = pdfShape.generateShapeFromPath(ctm, 3f, 0);
                        render.drawShape(new SwingShape(result), gs, 83);
                        break;
                }
            }
        }
    }

    /**
     * Fills the area with a two-colour shade from startColor to endColor. The direction hash sets
     * the xDir/yDir signs and whether the shade is linear or radial; an unknown hash gives xDir
     * and yDir of 0 with a linear shade.
     */
    private static void drawShadedRect(final DynamicVectorRenderer render, final double[] area, final PdfColor startColor, final PdfColor endColor, final int shadeDirection) {
        boolean isLinear = true;

        final GraphicsState gs = new GraphicsState();

        // The CTM and position follow the truncated box, but the drawn shape below is built in
        // absolute coordinates.
        gs.CTM[0][0] = (float) area[2]; //depending on perspective
        gs.CTM[1][1] = (float) area[3]; //depending on perspective
        final int x = (int) area[0];  //using box values but should use actual values for MC & BR not TL
        final int y = (int) area[1];
        final int w = (int) area[2];
        final int h = (int) area[3];
        gs.x = x;
        gs.y = y;
        gs.CTM[2][0] = x;
        gs.CTM[2][1] = y;

        int xDir = 0;
        int yDir = 0;

        // Example: the default toRight gives xDir 1 and yDir 0, and toEdge gives xDir 1 with a
        // radial shade.
        switch (shadeDirection) {
            case 2026802310: //toBottom
                yDir = 1;
                break;
            case -1166960543: //toRight
                xDir = 1;
                break;
            case -869110494: //toLeft
                xDir = -1;
                break;
            case 110519514: //toTop
                yDir = -1;
                break;
            case 2046017200:
                // This direction code, which has no name here, selects the radial shade with xDir
                // -1.
                isLinear = false;
                xDir = -1;
                break;
            case -869319976: //toEdge
                xDir = 1;
                isLinear = false;
                break;
        }

        // A closed path around the truncated box. It is the region the shade fills.
        final SwingShape r = new SwingShape();
        r.moveTo(x, y);
        r.lineTo(x + w, y);
        r.lineTo(x + w, y + h);
        r.lineTo(x, y + h);
        r.closeShape();

        PdfPaint color;

        // Both kinds go through the same factory method; only the shade-type constant differs.
        if (isLinear) {
            color = XFAShadingFactory.createLinearXFAShading(new float[]{x, y, x + w, y + h}, xDir, yDir, startColor, endColor, XFAShadeContext.LINEARSHADE);
        } else {
            color = XFAShadingFactory.createLinearXFAShading(new float[]{x, y, x + w, y + h}, xDir, yDir, startColor, endColor, XFAShadeContext.RADIALSHADE);
        }

        gs.setNonstrokeColor(color);
        gs.setFillType(2);

        render.drawShape(new SwingShape(r.generateShapeFromPath(new float[][]{{1f, 0, 0}, {0, 1f, 0}, {0, 0, 1f}}, 3f, 0)), gs, 83);
    }

    /**
     * Fills the area with a two-colour pattern. The pattern hash maps to an integer shade type
     * that the shading factory receives, with no direction.
     */
    private static void drawPatternedRect(final DynamicVectorRenderer render, final double[] area, final PdfColor startColor, final PdfColor endColor, final int patternType) {

        final GraphicsState gs = new GraphicsState();

        gs.CTM[0][0] = (float) area[2]; //depending on perspective
        gs.CTM[1][1] = (float) area[3]; //depending on perspective
        final int x = (int) area[0];  //using box values but should use actual values for MC & BR not TL
        final int y = (int) area[1];
        final int w = (int) area[2];
        final int h = (int) area[3];
        int type = -1;
        gs.x = x;
        gs.y = y;
        gs.CTM[2][0] = x;
        gs.CTM[2][1] = y;

        final SwingShape r = new SwingShape();
        r.moveTo(x, y);
        r.lineTo(x + w, y);
        r.lineTo(x + w, y + h);
        r.lineTo(x, y + h);
        r.closeShape();

        // Pattern hashes map to types 2 to 7. An unknown hash leaves type at -1 for the factory.
        switch (patternType) {
            case 357630944: //crossHatch
                type = 2;
                break;
            case -2041562987:
                type = 3;
                break;
            case 1387629604: //horizontal
                type = 6;
                break;
            case -1145410084: //diagonalLeft
                type = 4;
                break;
            case -1984141450: //vertical
                type = 7;
                break;
            case -1142313241: //diagonalRight
                type = 5;
                break;
        }

        PdfPaint color = XFAShadingFactory.createLinearXFAShading(new float[]{x, y, x + w, y + h}, 0, 0, startColor, endColor, type);

        gs.setNonstrokeColor(color);
        gs.setFillType(2);

        render.drawShape(new SwingShape(r.generateShapeFromPath(new float[][]{{1f, 0, 0}, {0, 1f, 0}, {0, 0, 1f}}, 3f, 0)), gs, 83);
    }

    /**
     * Feeds htmlData to Swing's HTML parser and fills three parallel lists, one entry per text
     * piece. Each entry holds the piece's offset (x from the left, y growing downward from the
     * top), its text and its style. Lines wrap at w using per-character widths.
     */
    private void updateHTMLList(final String htmlData, final ArrayList<XRect> rects, final ArrayList<String> texts, final ArrayList<ExDataStyle> styles, final XFontInfo fontInfo, final double w) throws IOException {
        // The base style comes from fontInfo. Only P, SPAN and A push a copy, and their end tags
        // pop it, so the top is always the innermost such element's style.
        final Stack<ExDataStyle> stack = new Stack<>();
        stack.push(new ExDataStyle(fontInfo));

        final HTMLEditorKit.ParserCallback parserCallback = new HTMLEditorKit.ParserCallback() {
            // Layout cursor shared by all callbacks: curX and curY are the current offset, and
            // curW the width of the run on the current line.
            double curX, curY, curW;

            @Override
            public void handleText(final char[] charData, final int pos) {
                final ExDataStyle curStyle = stack.peek();
                //handle char breaking
                StringBuilder curLine = new StringBuilder();
                StringBuilder curWord = new StringBuilder();

                XFontInfo fInfo = curStyle.getFontInfo();
                // A width below 1 is replaced by a fixed 696, so wrapping still has a limit.
                final double ww = w < 1d ? 696d : w;
                curW = 0d;

                for (final char cc : charData) {
                    final String cs = String.valueOf(cc);
                    final double cw = XFAFormStream.getTempTotalWidth(fInfo, cs, XFADraw.this.decoder, XFADraw.this.fontCache, XFADraw.this.pdfFontFactory);
                    // Wraps before the character that would pass the width by more than half a
                    // unit. The completed words go out as a line, and the unfinished word moves to
                    // the next line.
                    if (curX + curW + cw > ww + 0.5) {
                        rects.add(new XRect(curX, curY, curW, 0));
                        styles.add(curStyle.substitute());
                        texts.add(curLine.toString());
                        // The width of the carried word becomes the new line's starting width,
                        // before this character's width is added below.
                        curW = XFAFormStream.getTempTotalWidth(fInfo, curWord.toString(), XFADraw.this.decoder, XFADraw.this.fontCache, XFADraw.this.pdfFontFactory);
                        curLine = new StringBuilder();
                        // Each new line advances y by margins[0] plus the font size of the current
                        // style.
                        curY += (curStyle.margins[0] + curStyle.size);
                        curX = 0;
                    }
                    curW += cw;
                    // Whitespace ends a word and is stored as one space, so tabs, form feeds,
                    // carriage returns and NUL all become a single space.
                    switch (cc) {
                        case '\r':
                        case '\t':
                        case '\f':
                        case 0:
                        case ' ':
                            curLine.append(curWord).append(' ');
                            curWord = new StringBuilder();
                            break;
                        // A newline emits the current line without the unfinished word and starts
                        // a fresh line at x 0.
                        case '\n':
                            rects.add(new XRect(curX, curY, curW, 0));
                            styles.add(curStyle.substitute());
                            texts.add(curLine.toString());
                            curWord = new StringBuilder();
                            curLine = new StringBuilder();
                            curY += (curStyle.margins[0] + curStyle.size);
                            curX = curW = 0;
                            break;
                        default:
                            curWord.append(cs);
                            break;
                    }
                }
                // The leftover text is emitted at the current position with width 0, since
                // parseHTML recomputes widths. curX advances so the next text node continues on
                // the same line.
                final String ss = curLine.append(curWord).toString();
                if (!ss.isEmpty()) {
                    rects.add(new XRect(curX, curY, 0, 0));
                    styles.add(curStyle.substitute());
                    texts.add(ss);
                    curX += curW;
                }
            }

            @Override
            public void handleStartTag(final HTML.Tag t, final MutableAttributeSet attrs, final int pos) {
                ExDataStyle curStyle = stack.peek().substitute();
                final String styleStr = (String) attrs.getAttribute(HTML.Attribute.STYLE);
                curStyle.update(styleStr);
                if (t == HTML.Tag.P || t == HTML.Tag.SPAN || t == HTML.Tag.A) {
                    // A paragraph starts a new line at margins[3] and advances y by margins[0]
                    // plus the size, before any of its text.
                    if (t == HTML.Tag.P) {
                        curX = curStyle.margins[3];
                        curY += (curStyle.margins[0] + curStyle.size);
                    } else if (t == HTML.Tag.A) {
                        // Links are forced to blue, overriding any colour in their style.
                        curStyle.color = new PdfColor(0, 0, 255);
                    }
                    stack.push(curStyle);
                }
            }


            @Override
            public void handleEndTag(final HTML.Tag t, final int pos) {
                ExDataStyle style;
                if (t == HTML.Tag.P || t == HTML.Tag.SPAN || t == HTML.Tag.A) {
                    style = stack.pop();
                    curY += (style.margins[2]);
                }
            }

            @Override
            public void handleSimpleTag(final HTML.Tag t, final MutableAttributeSet attrs, final int pos) {
                ExDataStyle curStyle;
                if (t == HTML.Tag.BR) {
                    curStyle = stack.peek();
                    curX = curStyle.margins[3];
                    curY += (curStyle.margins[0] + curStyle.size);
                }
            }
        };

        // The false argument tells the parser not to ignore the charset directive.
        final ParserDelegator parser = new ParserDelegator();
        parser.parse(new StringReader(htmlData), parserCallback, false);
    }

    /**
     * Places the pieces from updateHTMLList inside the box margins. Pieces are grouped into lines
     * by their y offset, the block is shifted by vAlign, and each line is shifted by hAlign. Every
     * piece is drawn with its own font and colour.
     */
    private void parseHTML(final double[] coords, final XBox box, final XFontInfo fontInfo, final String htmlData, final int hAlign, final int vAlign) {

        // Only the box margins are applied here. Para margins read in updateDrawTextEdit are not
        // used for HTML captions.
        final double x = coords[0] + box.getMarginLeft();
        final double y = coords[1] + box.getMarginBottom();
        final double w = coords[2] - box.getMarginRight() - box.getMarginLeft();
        final double h = coords[3] - box.getMarginTop() - box.getMarginBottom();

        final ArrayList<XRect> rects = new ArrayList<>();
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<ExDataStyle> styles = new ArrayList<>();

        try {
            // An IOException from the parser is logged and drops the whole caption.
            updateHTMLList(htmlData, rects, texts, styles, fontInfo, w);

            final int total = rects.size();

            final GraphicsState gs = new GraphicsState(0, 0);
            gs.setFillType(2);
            gs.nonstrokeColorSpace.setColor(fontInfo.getColor());

            // text pieces grouped by line, keyed on line y offset
            final LinkedHashMap<Double, ArrayList<ExDataStyle>> lines = new LinkedHashMap<>();

            double totalHeight = 0d;
            double ly = y;
            for (int i = 0; i < total; i++) {
                final double ry = rects.get(i).getY();
                ArrayList<ExDataStyle> v = lines.get(ry);

                ExDataStyle style = styles.get(i);
                style.rect = rects.get(i);
                style.content = texts.get(i);
                // Width is measured on the trimmed text, so padding spaces do not count toward
                // alignment.
                style.rect.setW(XFAFormStream.getTempTotalWidth(style.getFontInfo(), style.content.trim(), this.decoder, this.fontCache, this.pdfFontFactory));

                // totalHeight is the largest y offset, the top of the last line, not the full
                // block height.
                totalHeight = Math.max(totalHeight, ry);

                if (v == null) {
                    v = new ArrayList<>();
                    lines.put(ry, v);
                }
                v.add(style);
            }

            // Offsets grow downward from the top, so a smaller ly pushes text down. Example: h 50
            // and totalHeight 24 move middle text down by 13 and bottom text by 26. Top needs no
            // shift.
            if (totalHeight < h) {
                switch (vAlign) {
                    case 115029: //top

                        break;
                    case -1074341483: //middle
                        ly = ly - ((h - totalHeight) / 2);
                        break;
                    case -1383228885: //bottom
                        ly = ly - (h - totalHeight);
                        break;
                }
            }

            for (Double lineKey : lines.keySet()) {

                double lineW = 0d;
                for (final ExDataStyle exDataStyle : lines.get(lineKey)) {
                    lineW += exDataStyle.rect.getW();
                }
                double lx = x;
                // A width below 1 uses the line's own width, so centring and right alignment then
                // leave the line at x.
                final double ww = w < 1d ? lineW : w;

                // Only left alignment defers to the first piece's own textAlign, which can centre
                // or right-align that line.
                switch (hAlign) {
                    case 3317767: //left, but the line's own text alignment may override it
                        final int lineAlign = lines.get(lineKey).get(0).textAlign;
                        switch (lineAlign) {
                            case -1364013995: //centre
                                lx = x + ((ww - lineW) / 2d);
                                break;
                            case 108511772: //right
                                lx = x + (ww - lineW);
                                break;
                        }
                        break;
                    case -1364013995: //centre
                        lx = x + ((ww - lineW) / 2d);
                        break;
                    case 108511772: //right
                        lx = x + (ww - lineW);
                        break;
                }

                for (final ExDataStyle exDataStyle : lines.get(lineKey)) {
                    // Converts the downward offset to a page y. Example: ly 100, h 50 and offset
                    // 12 give 138.
                    final int pieceX = (int) (lx + exDataStyle.rect.getX());
                    final int pieceY = (int) (ly + h - exDataStyle.rect.getY());
                    final XFontInfo fInfo = exDataStyle.getFontInfo();
                    // The shared gs is recoloured for each piece, so styled spans keep their own
                    // colours.
                    gs.nonstrokeColorSpace.setColor(fInfo.getColor());
                    drawEmbeddedText(pieceX, pieceY, gs, exDataStyle.content, fInfo);
                }
            }
        } catch (IOException e) {
            LogWriter.writeLog("XML parsing error " + e);
        }
    }

    /**
     * Flattens exData HTML into a map keyed 0, 1, 2 ... in document order. Each text node becomes
     * an XFAStyle carrying the innermost style string and the style stack. Paragraph breaks and BR
     * tags become "<br/>" marker entries.
     */
    public static HashMap<Integer, XFAStyle> parseExDataToMap(final XFontInfo fontInfo, final String htmlData, final int hAlign) {

        final HashMap<Integer, XFAStyle> map = new HashMap<>();

        final HTMLEditorKit.ParserCallback parserCallback = new HTMLEditorKit.ParserCallback() {

            // Holds the style attribute of every open tag, with null when a tag has none. Each
            // text node takes the top entry as its own style.
            final Stack<String> styleStack = new Stack<>();
            // Counts P, SPAN and A start tags. It is used only to skip the break before the first
            // one.
            int tagCount;

            @Override
            public void handleText(final char[] data, final int pos) {
                final String str = new String(data);
                final String styleStr = styleStack.peek();
                final XFAStyle xStyle = new XFAStyle(styleStr, fontInfo, str, hAlign, styleStack);
                // Using the current size as the key keeps the keys dense and ordered, which
                // getHtmlDataHeight relies on when it looks them up by index.
                map.put(map.size(), xStyle);
            }

            @Override
            public void handleStartTag(final HTML.Tag t, final MutableAttributeSet attrs, final int pos) {
                String styleStr = (String) attrs.getAttribute(HTML.Attribute.STYLE);

                // Spacerun spans carry no real styling, so their style is dropped to null.
                if (styleStr != null && styleStr.equals("xfa-spacerun:yes")) {
                    styleStr = null;
                }
                if (t == HTML.Tag.A) {
                    // Links get a blue colour: alone if they had no style, or appended after their
                    // own style.
                    styleStr = styleStr == null ? "color:blue" : styleStr + ";color:#0000dd";
                }

                // Every start tag pushes, not just P, SPAN and A, so the pops in handleEndTag stay
                // balanced for any tag.
                styleStack.push(styleStr);

                if (t == HTML.Tag.P || t == HTML.Tag.SPAN || t == HTML.Tag.A) {
                    if (t == HTML.Tag.P) {
                        // A paragraph adds a break marker unless it is the first P, SPAN or A
                        // seen, so no blank line appears before the first paragraph.
                        if (this.tagCount != 0) {
                            final XFAStyle temp = new XFAStyle(null, fontInfo, "<br/>", hAlign);
                            map.put(map.size(), temp);
                        }
                    }
                    this.tagCount++;
                }
            }

            @Override
            public void handleEndTag(final HTML.Tag t, final int pos) {
                // The empty check keeps an unmatched end tag from throwing.
                if (!this.styleStack.isEmpty()) {
                    this.styleStack.pop();
                }
            }

            @Override
            public void handleSimpleTag(final HTML.Tag t, final MutableAttributeSet attrs, final int pos) {
                if (t == HTML.Tag.BR) {
                    final XFAStyle temp = new XFAStyle(null, fontInfo, "<br/>", hAlign);
                    map.put(map.size(), temp);
                }
            }
        };

        final ParserDelegator parserDelegator = new ParserDelegator();
        try {
            parserDelegator.parse(new StringReader(htmlData), parserCallback, false);
        } catch (IOException e) {
            LogWriter.writeLog("XML parsing error " + e);
        }
        return map;
    }

    /**
     * Estimates a caption's height by grouping the parsed pieces into lines and adding up, for
     * each line, the largest font size among its pieces. With a zero box width only break markers
     * start lines; otherwise pieces are also wrapped to the width inside the box margins.
     */
    public static double getHtmlDataHeight(final double[] coords, final XBox box, final XFontInfo fontInfo, final String htmlData, final int hAlign, final PdfStreamDecoder decoder, final Map<String, PdfFont> fontCache, final PdfFontFactory pdfFontFactory) {
        final HashMap<Integer, ArrayList<XFAStyle>> lineMap = new HashMap<>();
        final HashMap<Integer, XFAStyle> map = parseExDataToMap(fontInfo, htmlData, hAlign);
        // The width available to each line, after the box's left and right margins.
        final double maxW = coords[2] - box.getMarginRight() - box.getMarginLeft();

        // With no width there is no wrapping. Each marker opens a new line whose first entry is
        // the now-empty marker, and other pieces join the last line.
        if (box.getW() == 0d) {
            for (int z = 0; z < map.size(); z++) {
                final XFAStyle style = map.get(z);
                ArrayList<XFAStyle> list = new ArrayList<>();
                // The marker's text is cleared, but its font still counts toward that line's
                // height.
                if (style.getStyleData().equals("<br/>")) {
                    style.setStyleData("");
                    list.add(style);
                    lineMap.put(lineMap.size(), list);
                } else {
                    // lineMap keys are dense from 0, so this test is false only while the map is
                    // still empty.
                    if (lineMap.containsKey(lineMap.size() - 1)) {
                        lineMap.get(lineMap.size() - 1).add(style);
                    } else {
                        list.add(style);
                        lineMap.put(lineMap.size(), list);
                    }
                }
            }
        } else {
            // lineLen tracks how much of the current line is used. A marker resets it to 0.
            double lineLen = 0;
            for (int z = 0; z < map.size(); z++) {
                final XFAStyle style = map.get(z);
                final String dataStr = style.getStyleData();
                ArrayList<XFAStyle> list = new ArrayList<>();
                if (style.getStyleData().equals("<br/>")) {
                    style.setStyleData("");
                    list.add(style);
                    lineMap.put(lineMap.size(), list);
                    lineLen = 0;
                } else {
                    final double dataLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), dataStr, decoder, fontCache, pdfFontFactory);
                    // A piece that fits in the remaining width joins the current line whole.
                    if (dataLen <= (maxW - lineLen)) {
                        if (lineMap.containsKey(lineMap.size() - 1)) {
                            lineMap.get(lineMap.size() - 1).add(style);
                        } else {
                            list.add(style);
                            lineMap.put(lineMap.size(), list);
                        }
                        lineLen += dataLen;
                    } else {
                        // A piece that does not fit is split char by char. word holds the
                        // current word and sb holds the completed words with their spaces.
                        StringBuilder sb = new StringBuilder();
                        StringBuilder word = new StringBuilder();
                        for (int c = 0; c < dataStr.length(); c++) {
                            final String cStr = String.valueOf(dataStr.charAt(c));
                            final double wordLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), word.toString(), decoder, fontCache, pdfFontFactory);
                            final double charLen = XFAFormStream.getTempTotalWidth(style.getFontInfo(), cStr, decoder, fontCache, pdfFontFactory);
                            final double availW = (maxW - lineLen);
                            lineLen += charLen;
                            // A non-space character that does not fit closes the line with the
                            // completed words in sb and opens an empty next line. The current word
                            // keeps growing and moves there.
                            if (availW < charLen && !cStr.equals(" ")) {
                                final XFAStyle temp = new XFAStyle(null, style.getFontInfo(), sb.toString(), hAlign);
                                if (lineMap.containsKey(lineMap.size() - 1)) {
                                    list = lineMap.get(lineMap.size() - 1);
                                    list.add(temp);
                                    // The empty list becomes the current line, so the next pieces
                                    // are added to it.
                                    lineMap.put(lineMap.size(), new ArrayList<>());
                                } else {
                                    list.add(temp);
                                    lineMap.put(lineMap.size(), list);
                                    lineMap.put(lineMap.size(), new ArrayList<>());
                                }
                                sb = new StringBuilder();
                                word.append(cStr);
                                // The word that overflowed moves whole to the next line. lineLen
                                // restarts at its width plus this char's width, because wordLen
                                // was measured before cStr was appended.
                                lineLen = wordLen + charLen;
                            } else {
                                // A space completes the word, which moves into sb together with
                                // the space.
                                if (cStr.equals(" ")) {
                                    sb.append(word).append(cStr);
                                    word = new StringBuilder();
                                } else {
                                    word.append(cStr);
                                }
                            }
                        }
                        // Whatever remains of the piece joins the last line, which may be the one
                        // just opened by a split.
                        if (sb.length() > 0 || word.length() > 0) {
                            sb.append(word);
                            final XFAStyle temp = new XFAStyle(null, style.getFontInfo(), sb.toString(), hAlign);
                            if (lineMap.containsKey(lineMap.size() - 1)) {
                                list = lineMap.get(lineMap.size() - 1);
                                list.add(temp);
                            } else {
                                list.add(temp);
                                lineMap.put(lineMap.size(), list);
                            }
                            sb = new StringBuilder();
                            word = new StringBuilder();
                        }
                    }

                }
            }
        }
        // Example: three lines whose largest font sizes are 10, 12 and 10 give 32. A line with no
        // pieces adds 0.
        double totalHeight = 0;
        for (int z = 0; z < lineMap.size(); z++) {
            int height = 0;
            for (final XFAStyle style : lineMap.get(z)) {
                final XFontInfo xFontInfo = style.getFontInfo();
                height = xFontInfo.getSize() > height ? xFontInfo.getSize() : height;
            }
            totalHeight += height;
        }
        return totalHeight;
    }
}
