package com.fenrevia.pdf.acroforms.xfa;

import com.fenrevia.pdf.acroforms.xfa.objects.XFADraw;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.StringWriter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.raw.xfa.AppearanceGenerator;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.utils.SecureTransformerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Layout, text measuring and DOM helpers for building XFA draws and fields.
 */
public class XFAFormStream {

    /**
     * Letter height in points, used when the page area gives no medium.
     */
    private static final double DEFAULT_PAGE_HEIGHT = 792;

    /**
     * No transform, with antialiasing and fractional metrics on, so widths come out in unscaled
     * points with fractional advances.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * This cache is static and shared across threads, hence concurrent. Its key includes the size
     * because an AWT Font is sized.
     */
    private static final Map<String, Font> AWT_FONTS = new ConcurrentHashMap<>();

    /**
     * The node's box as {x, y, w, h} in points in page space, y upward with y at the bottom edge.
     * Offsets of the containing subforms, exclusion groups and areas are added; in a top-to-bottom
     * (tb) container the node follows its earlier siblings. Content of the form is placed in the
     * page area's contentArea, and the page height comes from the page area's medium.
     */
    public static double[] getDynamicCoordsBottom(final Node node, final Node pageAreaNode) {

        double pageHeight = DEFAULT_PAGE_HEIGHT;
        double contentX = 0, contentY = 0, contentH = 0;
        if (pageAreaNode != null) {
            final Element medium = (Element) lookForChild(pageAreaNode, -1078030475); // medium
            // In landscape the medium's short side becomes the page height. Without a long
            // attribute the default height stays.
            if (medium != null && medium.hasAttribute("long")) {
                pageHeight = XFAUtils.convertToPoints(medium.getAttribute(medium.getAttribute("orientation").equals("landscape") ? "short" : "long"));
            }
            final Element contentArea = (Element) lookForChild(pageAreaNode, -389704538); // contentArea
            if (contentArea != null) {
                contentX = XFAUtils.convertToPoints(contentArea.getAttribute("x"));
                contentY = XFAUtils.convertToPoints(contentArea.getAttribute("y"));
                // For the root flow container, contentH serves as the page height when it starts
                // new pages.
                contentH = XFAUtils.convertToPoints(contentArea.getAttribute("h"));
            }
        }

        final double w = getExtentW(node);
        final double h = getExtentH(node);

        double x = 0;
        double y = 0;
        Node child = node;
        Node parent = node.getParentNode();
        // This walks up through containers, adding each level's offset. When it ends, child is the
        // outermost container (or the node itself) and parent is the first non-container ancestor.
        while (isContainer(parent)) {
            if (XBox.findLayout(parent) == XBox.XLayout.TB) {
                // the root subform's flow starts again at the top of the next content area
                final boolean isRoot = !isContainer(parent.getParentNode());
                // In a tb container the child's own x and y are ignored. Its position comes from
                // the heights of the siblings before it.
                y += getFlowOffset(parent, child, isRoot ? contentH : 0);
            } else {
                x += XFAUtils.convertToPoints(((Element) child).getAttribute("x"));
                y += XFAUtils.convertToPoints(((Element) child).getAttribute("y"));
            }
            final Element margin = (Element) lookForChild(parent, -1081309778); // margin
            if (margin != null) {
                // Each enclosing container's left and top insets move its content right and down.
                x += XFAUtils.convertToPoints(margin.getAttribute("leftInset"));
                y += XFAUtils.convertToPoints(margin.getAttribute("topInset"));
            }
            child = parent;
            parent = parent.getParentNode();
        }

        // Only this outermost object's own x and y count here; its parent is not a container.
        x += XFAUtils.convertToPoints(((Element) child).getAttribute("x"));
        y += XFAUtils.convertToPoints(((Element) child).getAttribute("y"));

        // objects inside a page area are placed on the page itself
        if (parent == null || !parent.getNodeName().equals("pageArea")) {
            // Content outside a page area is shifted by the contentArea origin.
            x += contentX;
            y += contentY;
        }

        // XFA y runs downward from the top, so it is flipped. Example: page height 792, y 100, h
        // 20 gives bottom 672.
        return new double[]{x, pageHeight - y - h, w, h};
    }

    private static boolean isContainer(final Node node) {
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        switch (node.getNodeName()) {
            case "subform":
            case "subformSet":
            case "exclGroup":
            case "area":
                return true;
            default:
                return false;
        }
    }

    private static boolean isLaidOut(final Node node) {
        return isContainer(node) || node.getNodeName().equals("field") || node.getNodeName().equals("draw");
    }

    /**
     * Height of the visible layout objects before child in a tb container; with a page height
     * given, an object that would cross the page bottom starts a new page.
     */
    private static double getFlowOffset(final Node parent, final Node child, final double pageH) {
        double offset = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !isLaidOut(n) || ((Element) n).getAttribute("presence").equals("hidden")) {
                continue;
            }
            final double nh = getExtentH(n);
            // A reset happens only when offset > 0, so an object taller than the page still starts
            // at 0. Example: page 700 with siblings 400 and 400 puts the second at 0.
            if (pageH > 0 && offset > 0 && offset + nh > pageH) {
                offset = 0;
            }
            // The page check runs before this break, so child itself moves to the new page when it
            // does not fit.
            if (n == child) {
                break;
            }
            offset += nh;
        }
        return offset;
    }

    private static double getExtentW(final Node node) {
        final Element ele = (Element) node;
        // A missing attribute is read as "", which convertToPoints turns into 0.
        return XFAUtils.convertToPoints(ele.hasAttribute("w") ? ele.getAttribute("w") : ele.getAttribute("minW"));
    }

    /**
     * The h attribute, or for a growable object the height of its content, at least minH.
     */
    private static double getExtentH(final Node node) {
        final Element ele = (Element) node;
        if (ele.hasAttribute("h")) {
            return XFAUtils.convertToPoints(ele.getAttribute("h"));
        }
        final double minH = XFAUtils.convertToPoints(ele.getAttribute("minH"));
        final XBox box = new XBox(node);
        double contentH = 0;

        if (isContainer(node)) {
            final boolean isFlow = XBox.findLayout(node) == XBox.XLayout.TB;
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && isLaidOut(n) && !((Element) n).getAttribute("presence").equals("hidden")) {
                    final double nh = getExtentH(n);
                    // In tb layout heights add up; in positioned layout the content reaches down
                    // to the largest y + h.
                    contentH = isFlow ? contentH + nh : Math.max(contentH, XFAUtils.convertToPoints(((Element) n).getAttribute("y")) + nh);
                }
            }
        } else if (node.getNodeName().equals("draw")) {
            final Node value = lookForChild(node, 111972721); // value
            final Node text = value == null ? null : lookForChild(value, 3556653); // text
            final Node exData = value == null ? null : lookForChild(value, -1290477827); // exData
            final XFontInfo fontInfo = box.getFormFontInfo();
            final double textW = getExtentW(node) - box.getMarginLeft() - box.getMarginRight();
            if (text != null) {
                // With minW set, the width may grow, so the text is not wrapped. Each line counts
                // as one font size of height, with no extra leading.
                final int lines = getTotalLines(box.hasMinW ? 0 : textW, text.getTextContent(), fontInfo, null, null, null).size();
                contentH = lines * fontInfo.getSize();
            } else if (exData != null && lookForChild(exData, 3029410) != null) { // body
                contentH = XFADraw.getHtmlDataHeight(new double[]{0, 0, getExtentW(node), 0}, box, fontInfo,
                        serialize(lookForChild(exData, 3029410)), 3317767, null, null, null);
            }
        }
        // Margins are added only when there is content, so an empty object is exactly minH high.
        if (contentH > 0) {
            contentH += box.getMarginTop() + box.getMarginBottom();
        }
        return Math.max(minH, contentH);
    }

    private static String serialize(final Node node) {
        try {
            final Transformer transformer = SecureTransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final StringWriter buffer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(buffer));
            return buffer.toString();
        } catch (final TransformerException e) {
            // If serialising fails, only the text content is measured and the markup is lost.
            return node.getTextContent();
        }
    }

    /**
     * The first direct child whose name's hash code is nameHash, or null.
     */
    public static Node lookForChild(final Node parent, final int nameHash) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Names are matched only by hash code, so a different name with the same hash also
            // matches.
            if (child.getNodeName().hashCode() == nameHash) {
                return child;
            }
        }
        return null;
    }

    /**
     * The first descendant, depth first, whose name's hash code is nameHash, or null.
     */
    public static Node singleNodePicker(final Node root, final int nameHash) {
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().hashCode() == nameHash) {
                // This is a pre-order search: a child and its whole subtree are searched before
                // the next sibling.
                return child;
            }
            final Node found = singleNodePicker(child, nameHash);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Inserts newNode as the next sibling of current.
     */
    public static void insertAfterCurrent(final Node newNode, final Node current) {
        // When current is the last child, insertBefore with a null reference appends at the end.
        // current must have a parent.
        current.getParentNode().insertBefore(newNode, current.getNextSibling());
    }

    /**
     * Decodes base64 text; line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode64(final String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    private static int getStyle(final XFontInfo fontInfo) {
        return fontInfo.getWeight() | fontInfo.getPosture();
    }

    /**
     * Width in points of text in the font's typeface, style and size; 0 for empty text.
     */
    public static double getTempTotalWidth(final XFontInfo fontInfo, final String text, final PdfStreamDecoder decoder,
                                           final Map<String, PdfFont> fontCache, final PdfFontFactory pdfFontFactory) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        final int style = getStyle(fontInfo);
        // The width is measured in an AWT Font built from the typeface name; the decoder and font
        // map are not used.
        final Font font = AWT_FONTS.computeIfAbsent(fontInfo.getTypeFace() + '-' + style + '-' + fontInfo.getSize(),
                k -> new Font(fontInfo.getTypeFace(), style, fontInfo.getSize()));
        return font.getStringBounds(text, FRC).getWidth();
    }

    /**
     * Width in points of text measured with the resolved PdfFont at the font's size; 0 for empty
     * text.
     */
    public static double getPdfFontTotalWidth(final XFontInfo fontInfo, final String text, final PdfStreamDecoder decoder,
                                              final Map<String, PdfFont> fontCache, final PdfFontFactory pdfFontFactory) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return resolveFont(fontInfo, decoder, fontCache, pdfFontFactory).getStringWidth(text, fontInfo.getSize());
    }

    /**
     * Breaks text at newlines and wraps each paragraph at spaces to width (no wrapping when width
     * is 0 or less). Lines are keyed 1..n.
     */
    public static HashMap<Integer, String> getTotalLines(final double width, final String text, final XFontInfo fontInfo, final PdfStreamDecoder decoder,
                                                         final Map<String, PdfFont> fontCache, final PdfFontFactory pdfFontFactory) {
        final HashMap<Integer, String> lines = new HashMap<>();
        // A limit of -1 keeps trailing empty strings, so "a\n" gives two lines and "" gives one
        // empty line.
        for (final String paragraph : text.split("\r\n|\r|\n", -1)) {
            if (width <= 0) {
                lines.put(lines.size() + 1, paragraph);
                continue;
            }
            String line = null;
            // A limit of -1 keeps empty words, so runs of spaces survive as spaces inside the
            // line.
            for (final String word : paragraph.split(" ", -1)) {
                final String candidate = line == null ? word : line + ' ' + word;
                // The first word of a line is always taken, so a word wider than width stays alone
                // on its line rather than being split.
                if (line != null && !line.isEmpty() && getTempTotalWidth(fontInfo, candidate, decoder, fontCache, pdfFontFactory) > width) {
                    lines.put(lines.size() + 1, line);
                    line = word;
                } else {
                    line = candidate;
                }
            }
            lines.put(lines.size() + 1, line);
        }
        return lines;
    }

    /**
     * The font for the typeface and style, created through the factory on first use and kept in
     * fontCache.
     */
    public static PdfFont resolveFont(final XFontInfo fontInfo, final PdfStreamDecoder decoder, final Map<String, PdfFont> fontCache,
                                      final PdfFontFactory pdfFontFactory) {
        final int style = getStyle(fontInfo);
        // Unlike the AWT cache, this key has no size, because getStringWidth takes the size per
        // call.
        return fontCache.computeIfAbsent(fontInfo.getTypeFace() + '-' + style, k -> pdfFontFactory.createFont(fontInfo.getTypeFace(), style));
    }

    /**
     * Paints the widget's appearance image and keeps it on the form object.
     */
    public static void setupAppearances(final XFAFormObject form, final boolean isSelected) {
        AppearanceGenerator.generate(form);
    }
}
