/*
 * Builds XFA draw elements on a 200 x 200 pt page and checks both the painted pixels and the text
 * runs sent to drawText. Each test hands markup to draw, which wraps it in the shared template. It
 * then builds one XFADraw per draw element, in document order, on a single Page that records text
 * calls. The template and page helpers are reused by XFAFieldTest.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XFADrawTest {

    /**
     * A 200 x 200 pt page with its draws built, and the text runs shown on it.
     */
    static final class Page extends DynamicVectorRenderer {
        final BufferedImage image;
        final List<String> texts = new ArrayList<>();
        final List<float[]> at = new ArrayList<>();

        Page(final BufferedImage image) {
            // The renderer height is the image height, so a y passed to drawText counts up from
            // the image's bottom edge.
            super(image.createGraphics(), image.getHeight());
            this.image = image;
        }

        @Override
        public void drawText(final String text, final float x, final float y, final Font font, final Paint paint) {
            super.drawText(text, x, y, font, paint);
            texts.add(text);
            at.add(new float[]{x, y});
        }

        int rgb(final int x, final int y) {
            return image.getRGB(x, y) & 0xffffff;
        }
    }

    /**
     * Content goes straight into form1 after the pageSet, with no page subform around it.
     */
    static Document template(final String content) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<template><subform name=\"form1\"><pageSet><pageArea name=\"P1\"><medium short=\"200pt\" long=\"200pt\"/></pageArea></pageSet>"
                + content + "</subform></template>")));
    }

    static Page newPage() {
        final BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, 200, 200);
        return new Page(image);
    }

    /**
     * Every draw shares the first pageArea and the one Page, so later draws paint over earlier
     * ones.
     */
    private static Page draw(final String content) throws Exception {
        final Document doc = template(content);
        final Page page = newPage();
        final NodeList draws = doc.getElementsByTagName("draw");
        for (int i = 0; i < draws.getLength(); i++) {
            new XFADraw(new Tj(page), draws.item(i), doc.getElementsByTagName("pageArea").item(0), page, new PdfObjectReader(),
                new PdfStreamDecoder(), new HashMap<>());
        }
        return page;
    }

    /**
     * A text draw with a border and a fill, and a rectangle value, are painted in place.
     */
    @Test
    void drawsTextBorderAndRectangle() throws Exception {
        final Page page = draw("<draw x=\"10pt\" y=\"10pt\" w=\"120pt\" h=\"40pt\"><ui><textEdit/></ui>"
            + "<font typeface=\"Serif\" size=\"20pt\"><fill><color value=\"255,0,0\"/></fill></font><para hAlign=\"center\" vAlign=\"middle\"/>"
            + "<value><text>Hi (1)</text></value><border><edge thickness=\"2pt\"><color value=\"0,0,255\"/></edge>"
            + "<fill><color value=\"255,255,0\"/></fill></border></draw>"
            + "<draw x=\"10pt\" y=\"100pt\" w=\"50pt\" h=\"30pt\"><value><rectangle><edge><color value=\"0,128,0\"/></edge>"
            + "<fill><color value=\"0,255,255\"/></fill></rectangle></value></draw>");

        // Only the first draw has a text value; the rectangle value adds no text run.
        assertEquals(List.of("Hi (1)"), page.texts);
        assertEquals(0xffff00, page.rgb(15, 15));
        // The pixel (70,10) is on the first box's top edge at y = 10, so it shows the blue border,
        // not the yellow fill.
        assertEquals(0x0000ff, page.rgb(70, 10));
        int red = 0;
        for (int y = 10; y < 50; y++) {
            for (int x = 10; x < 130; x++) {
                red += page.rgb(x, y) == 0xff0000 ? 1 : 0;
            }
        }
        assertTrue(red > 20, "text pixels " + red);
        // The rectangle draw covers rows 100 to 129, so row 115 is inside its cyan fill and row
        // 135 is on the white page below it.
        assertEquals(0x00ffff, page.rgb(35, 115));
        assertEquals(0xffffff, page.rgb(35, 135));
    }

    /**
     * Offsets of nested subforms and their margins add up; a tb subform stacks its children; an
     * anchor moves the box; a hidden ancestor hides the draw.
     */
    @Test
    void placesBoxesInSubformsAndByAnchor() throws Exception {
        final String box = "<value><rectangle><fill><color value=\"0,0,0\"/></fill></rectangle></value>";
        final Page page = draw("<subform x=\"10pt\" y=\"10pt\"><margin leftInset=\"5pt\" topInset=\"5pt\"/>"
            + "<subform x=\"20pt\" y=\"30pt\"><draw x=\"5pt\" y=\"5pt\" w=\"10pt\" h=\"10pt\">" + box + "</draw></subform></subform>"
            + "<subform layout=\"tb\" x=\"100pt\" y=\"0pt\"><draw w=\"10pt\" h=\"20pt\"/><draw w=\"10pt\" h=\"10pt\">" + box + "</draw></subform>"
            + "<draw x=\"190pt\" y=\"190pt\" w=\"10pt\" h=\"10pt\" anchorType=\"bottomRight\">" + box + "</draw>"
            + "<subform presence=\"hidden\"><draw x=\"0pt\" y=\"100pt\" w=\"10pt\" h=\"10pt\">" + box + "</draw></subform>");

        // Offsets add up: 10 + 5 inset + 20 + 5 gives x = 40, and 10 + 5 + 30 + 5 gives y = 50.
        // The 10 pt box therefore covers columns 40 to 49 and rows 50 to 59.
        assertEquals(0, page.rgb(41, 51));
        assertEquals(0, page.rgb(49, 59));
        assertEquals(0xffffff, page.rgb(39, 51));
        assertEquals(0xffffff, page.rgb(41, 61));
        // In the tb subform the empty 20 pt draw takes rows 0 to 19, which pushes the black box
        // down to rows 20 to 29.
        assertEquals(0, page.rgb(105, 25));
        assertEquals(0xffffff, page.rgb(105, 15));
        // The bottomRight anchor puts the box's lower-right corner at (190,190), so the box covers
        // 180 to 189.
        assertEquals(0, page.rgb(185, 185));
        assertEquals(0xffffff, page.rgb(195, 195));
        assertEquals(0xffffff, page.rgb(5, 105));
    }

    /**
     * Text wraps at spaces to the box width less margins and breaks at newlines, one line per
     * font size from the top; a growable-width box keeps one line.
     */
    @Test
    void wrapsLines() throws Exception {
        final String text = "<font typeface=\"Monospaced\" size=\"10pt\"/><value><text>aaa bbb ccc\ndd</text></value>";
        final Page page = draw("<draw x=\"0pt\" y=\"0pt\" w=\"50pt\" h=\"100pt\"><ui><textEdit/></ui><margin leftInset=\"2pt\" rightInset=\"2pt\"/>"
            + text + "</draw><draw x=\"0pt\" y=\"150pt\" minW=\"10pt\" h=\"20pt\"><ui><textEdit/></ui>"
            + text.replace("\n", " ") + "</draw>");

        // The inner width is 50 - 2 - 2 = 46 pt. "aaa bbb" fits in that width, but adding " ccc"
        // does not, and the newline forces "dd" onto its own line. The second draw has only minW,
        // so its width grows and the text stays on one line.
        assertEquals(List.of("aaa bbb", "ccc", "dd", "aaa bbb ccc dd"), page.texts);
        // The first baseline sits one 10 pt font size below the top, at 200 - 10 = 190, and each
        // following line is 10 lower. The x of 2 is the left inset.
        assertEquals(190, page.at.get(0)[1], 1);
        assertEquals(180, page.at.get(1)[1], 1);
        assertEquals(170, page.at.get(2)[1], 1);
        assertEquals(2, page.at.get(0)[0], 0.5);
    }

    /**
     * An inline base64 PNG is scaled to fit its box, keeping its aspect, at the top of the box.
     */
    @Test
    void drawsInlineImageFitted() throws Exception {
        final BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = img.createGraphics();
        g2.setColor(Color.RED);
        g2.fillRect(0, 0, 20, 10);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // MIME encoding with 8-character lines puts newlines inside the image text, so decoding
        // must accept line breaks.
        final String base64 = Base64.getMimeEncoder(8, new byte[]{'\n'}).encodeToString(png.toByteArray());

        final Page page = draw("<draw x=\"10pt\" y=\"10pt\" w=\"40pt\" h=\"40pt\"><value><image>" + base64 + "</image></value></draw>");

        // Fitted into the 40 x 40 box, the 20 x 10 image keeps its 2:1 aspect and becomes 40 x 20
        // at the box top. It covers rows 10 to 29, so row 32 is below it.
        assertEquals(0xff0000, page.rgb(48, 11));
        assertEquals(0xff0000, page.rgb(11, 28));
        assertEquals(0xffffff, page.rgb(11, 32));
    }
}
