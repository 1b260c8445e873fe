/*
 * Tests the appearance images drawn for XFA fields. Each test builds a one-field template, parses
 * it with the JDK DOM parser and wraps the field in an XFAField whose text decoder and renderer
 * paint onto a 300 x 200 page image. It then reads chosen pixels of getAppearanceImage: fill
 * colours, black frame sides and bevel shades, or a null image.
 */
package org.jpedal.objects.raw.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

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

class AppearanceGeneratorTest {

    private static final int BLACK = 0xff000000;

    /**
     * Builds a 120 x 30 point field with the given children on a page.
     */
    private static XFAField field(final String children) throws Exception {
        // The field is 120 x 30 points at 10,10 on a 300 x 200 point page; the children string
        // goes straight inside the field element.
        final String xml = "<template><subform name=\"form1\"><pageSet><pageArea name=\"P1\">"
                + "<medium short=\"300pt\" long=\"200pt\"/></pageArea></pageSet>"
                + "<subform name=\"page1\" w=\"300pt\" h=\"200pt\">"
                + "<field name=\"f\" x=\"10pt\" y=\"10pt\" w=\"120pt\" h=\"30pt\">" + children
                + "</field></subform></subform></template>";
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        final BufferedImage page = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
        // Page height 200 matches the image, so the renderer's y flip lands on the image's rows.
        final DynamicVectorRenderer dvr = new DynamicVectorRenderer(page.createGraphics(), 200);
        // item(0) takes the template's only field and pageArea; every other collaborator is new
        // and empty for each field.
        return new XFAField(new Tj(dvr), doc.getElementsByTagName("field").item(0), doc.getElementsByTagName("pageArea").item(0),
                1, dvr, new PdfObjectReader(), new XFAPageContent(), new PdfStreamDecoder(), new HashMap<>());
    }

    /**
     * Checks the size first, one pixel per point, so every pixel the tests read lies inside the
     * 120 x 30 image.
     */
    private static BufferedImage appearance(final String children) throws Exception {
        final BufferedImage image = field(children).getAppearanceImage();
        assertEquals(120, image.getWidth());
        assertEquals(30, image.getHeight());
        return image;
    }

    @Test
    void textFieldsGetTheirBackgroundAndMatteSides() throws Exception {
        final BufferedImage single = appearance("<ui><textEdit><border><edge/><fill><color value=\"200,220,240\"/></fill>"
                + "</border></textEdit></ui><value><text>abc</text></value>");
        // 0xffc8dcf0 is the fill 200,220,240 as opaque ARGB (0xc8, 0xdc, 0xf0).
        assertEquals(0xffc8dcf0, single.getRGB(60, 15));
        // x 0, x 119 and y 29 are the left, right and bottom edge pixels of the image.
        assertEquals(BLACK, single.getRGB(0, 15));
        assertEquals(BLACK, single.getRGB(119, 15));
        assertEquals(BLACK, single.getRGB(60, 29));

        // no border: all four sides, and a white background is left unpainted
        final BufferedImage multi = appearance("<ui><textEdit multiLine=\"1\"/></ui>");
        // 0 is a fully transparent pixel, so nothing was painted at the centre.
        assertEquals(0, multi.getRGB(60, 15));
        assertEquals(BLACK, multi.getRGB(60, 0));
        assertEquals(BLACK, multi.getRGB(0, 15));
    }

    @Test
    void hiddenEdgeLeavesTheTextFieldUnframed() throws Exception {
        final BufferedImage image = appearance("<ui><textEdit><border><edge presence=\"hidden\"/>"
                + "<fill><color value=\"200,220,240\"/></fill></border></textEdit></ui>");
        // With the edge hidden, the fill colour reaches the edge pixels on both axes.
        assertEquals(0xffc8dcf0, image.getRGB(0, 15));
        assertEquals(0xffc8dcf0, image.getRGB(60, 0));
    }

    @Test
    void raisedButtonGetsItsBevelAndBackground() throws Exception {
        final BufferedImage image = appearance("<ui><button/></ui><border><edge stroke=\"raised\"/>"
                + "<fill><color value=\"200,50,50\"/></fill></border><caption><value><text>Go</text></value></caption>");
        // The corner is black, x 2 on the left is white and x 117 on the right is grey.
        assertEquals(BLACK, image.getRGB(0, 0));
        assertEquals(0xffffffff, image.getRGB(2, 15));
        assertEquals(0xff808080, image.getRGB(117, 15));
        // 0xffc83232 is the fill 200,50,50.
        assertEquals(0xffc83232, image.getRGB(60, 15));
    }

    @Test
    void signatureFieldGetsTheSunkenFieldAndArrow() throws Exception {
        final BufferedImage image = appearance("<ui><signature><border><edge stroke=\"lowered\"/></border></signature></ui>");
        assertEquals(BLACK, image.getRGB(0, 0));
        // The lowered edge swaps the shades: grey on the left at x 2, a lighter grey on the right
        // at x 117.
        assertEquals(0xff808080, image.getRGB(2, 15));
        assertEquals(0xffd4d0c8, image.getRGB(117, 15));
        assertEquals(0xffffffff, image.getRGB(60, 20));
        assertEquals(0xfff3886f, image.getRGB(6, 6));
    }

    @Test
    void checkBoxGetsNoAppearanceImage() throws Exception {
        assertNull(field("<ui><checkButton/></ui>").getAppearanceImage());
    }
}
