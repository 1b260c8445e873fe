/*
 * Renders single XFA draw elements onto a white raster and checks pixel colours. drawPage wraps
 * the draw in a template whose page area is 100 x 100 pt. That template holds one full-page
 * subform at the origin, and the image is 100 pixels square. Box coordinates in points can
 * therefore be read directly as image columns and rows.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XFADrawFillAndUiTest {

    /**
     * Builds the one draw on a white 100 x 100 pt page and returns the page image.
     */
    private static BufferedImage drawPage(final String draw) throws Exception {
        // The draw sits inside page1 at 0,0, so its own x and y are also its position on the page.
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
            "<template><subform name=\"form1\"><pageSet><pageArea name=\"P1\"><medium stock=\"custom\" short=\"100pt\" long=\"100pt\"/>"
                + "</pageArea></pageSet><subform name=\"page1\" x=\"0\" y=\"0\" w=\"100pt\" h=\"100pt\">" + draw + "</subform></subform></template>")));
        final BufferedImage page = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = page.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, 100, 100);
        // The height argument equals the image height. Constructing the XFADraw paints straight
        // through this renderer onto g2, so nothing more is needed before the image is returned.
        final DynamicVectorRenderer dvr = new DynamicVectorRenderer(g2, 100);
        new XFADraw(new Tj(dvr), doc.getElementsByTagName("draw").item(0), doc.getElementsByTagName("pageArea").item(0), dvr,
            new PdfObjectReader(), new PdfStreamDecoder(), new HashMap<>());
        g2.dispose();
        return page;
    }

    /**
     * A crossHatch pattern fill paints lines every 8 pt from the box's top-left corner over the
     * fill colour.
     */
    @Test
    void crossHatchPatternFillsTheBox() throws Exception {
        final BufferedImage page = drawPage("<draw x=\"10pt\" y=\"10pt\" w=\"40pt\" h=\"40pt\"><border><fill><color value=\"255,255,0\"/>"
            + "<pattern type=\"crossHatch\"><color value=\"0,0,255\"/></pattern></fill></border></draw>");

        // The pixel (20,20) is 10 px from the box corner at (10,10), which falls between hatch
        // lines, so it shows the yellow fill. Column 18 is 8 px from the corner and row 26 is 16
        // px from it, so both sit on blue lines.
        assertEquals(0xffff00, page.getRGB(20, 20) & 0xffffff);
        assertEquals(0x0000ff, page.getRGB(18, 20) & 0xffffff);
        assertEquals(0x0000ff, page.getRGB(20, 26) & 0xffffff);
    }

    /**
     * A text value under a defaultUi is drawn inside the box.
     */
    @Test
    void defaultUiDrawsTextValue() throws Exception {
        final BufferedImage page = drawPage("<draw x=\"10pt\" y=\"10pt\" w=\"80pt\" h=\"30pt\"><ui><defaultUi/></ui>"
            + "<font typeface=\"Serif\" size=\"20pt\"/><value><text>Hi</text></value></draw>");

        int dark = 0;
        // Rows 10 to 39 and columns 10 to 89 cover exactly the 80 x 30 pt box.
        for (int y = 10; y < 40; y++) {
            for (int x = 10; x < 90; x++) {
                // Only the blue channel is tested. The white page has 255 there, so any pixel
                // below 128 inside the box was painted by the text.
                if ((page.getRGB(x, y) & 0xff) < 128) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 20, "text pixels: " + dark);
    }
}
