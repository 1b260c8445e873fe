/*
 * Converts one input file: an image goes out as PNG or through PdfEncoder as PDF, and an XFA
 * template, with optional data, is drawn onto one PNG page. main picks the mode from the file
 * names and renderXFA does the XFA work. renderXFA builds a single renderer, object reader, stream
 * decoder and font cache, and shares them across every draw and field on the page.
 */
package org.jpedal.examples;

import com.fenrevia.image.JDeli;
import com.fenrevia.image.pdf.PdfEncoder;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFAUtils;
import com.fenrevia.pdf.acroforms.xfa.XQuery;
import com.fenrevia.pdf.acroforms.xfa.objects.XFADraw;
import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jpedal.fonts.PdfFont;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shows the library in use.
 * <pre>
 * Example image.(png|dcm|psd|sgi|tif|jpg|jp2|wmf) out.(png|pdf)
 * Example template.xml [data.xml] page.png
 * </pre>
 */
public class Example {

    /**
     * The first argument picks the mode and the last is always the output, so "form.xml data.xml
     * out.png" reads data.xml while "form.xml out.png" leaves the data null.
     */
    public static void main(final String[] args) throws Exception {

        if (args.length < 2) {
            System.out.println("Usage: Example image out.png|out.pdf  or  Example template.xml [data.xml] page.png");
            return;
        }

        final File in = new File(args[0]);
        final File out = new File(args[args.length - 1]);

        // An XML input wins over the output extension, so the XFA path runs whatever the output is
        // named.
        if (args[0].toLowerCase().endsWith(".xml")) {
            final File data = args.length > 2 ? new File(args[1]) : null;
            renderXFA(in, data, out);
        } else if (out.getName().toLowerCase().endsWith(".pdf")) {
            new PdfEncoder().write(in, out);
        } else {
            // Any other output name gets PNG bytes from the JDeli-decoded image.
            final BufferedImage image = JDeli.read(in);
            ImageIO.write(image, "png", out);
            System.out.println(image.getWidth() + "x" + image.getHeight() + " written to " + out);
        }
    }

    private static void renderXFA(final File templateFile, final File dataFile, final File out) throws Exception {

        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        final Document template = dbf.newDocumentBuilder().parse(templateFile);
        // Both documents come from the same factory, and the data stays null when no data file is
        // given.
        final Document data = dataFile == null ? null : dbf.newDocumentBuilder().parse(dataFile);

        XQuery.combineDataWithTemp(template, data);

        // Only the first pageArea and its first medium size the page: short gives the width and
        // long the height, each converted to points and rounded.
        final Node pageArea = template.getElementsByTagName("pageArea").item(0);
        final Element medium = (Element) ((Element) pageArea).getElementsByTagName("medium").item(0);
        final int pageW = (int) Math.round(XFAUtils.convertToPoints(medium.getAttribute("short")));
        final int pageH = (int) Math.round(XFAUtils.convertToPoints(medium.getAttribute("long")));

        final BufferedImage page = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = page.createGraphics();
        // The white fill sits under every field image, so their transparent pixels show white.
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, pageW, pageH);

        final DynamicVectorRenderer dvr = new DynamicVectorRenderer(g2, pageH);
        final Tj tj = new Tj(dvr);
        final PdfObjectReader reader = new PdfObjectReader();
        final PdfStreamDecoder decoder = new PdfStreamDecoder();
        final Map<String, PdfFont> fontCache = new HashMap<>();

        for (final Node node : XQuery.findAllFieldsAndDraws(template)) {
            if (XQuery.DRAW_STRING.equals(node.getNodeName())) {
                new XFADraw(tj, node, pageArea, dvr, reader, decoder, fontCache);
            } else {
                // Every field gets its own new XFAPageContent and page number 1.
                final XFAField field = new XFAField(tj, node, pageArea, 1, dvr, reader, new XFAPageContent(), decoder, fontCache);
                final BufferedImage ap = field.getAppearanceImage();
                if (ap != null) {
                    final Rectangle r = field.getBoundingRectangle();
                    // The rectangle's y is turned into an image row from the top: with pageH 792,
                    // r.y 100 and height 20, the image is drawn at row 672.
                    g2.drawImage(ap, r.x, pageH - r.y - r.height, null);
                }
                System.out.println(field.getName() + "\t" + field.getXFARawDataType() + "\t" + field.getTextStreamValue(38));
            }
        }
        g2.dispose();

        ImageIO.write(page, "png", out);
        System.out.println("page written to " + out);
    }
}
