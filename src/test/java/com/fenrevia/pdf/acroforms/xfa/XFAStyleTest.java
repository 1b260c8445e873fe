package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.util.Stack;

import org.jpedal.color.PdfColor;
import org.junit.jupiter.api.Test;

class XFAStyleTest {

    /**
     * Base style Arial 10 plain, colour (1,2,3); unparseable colours must give this colour back.
     */
    private static final XFontInfo BASE = new XFontInfo("Arial", 10, Font.PLAIN, Font.PLAIN, new PdfColor(1, 2, 3));

    private static XFontInfo style(final String css) {
        return new XFAStyle(css, BASE, "x", 3317767).getFontInfo();
    }

    private static ExDataStyle exData(final String css) {
        final ExDataStyle style = new ExDataStyle(BASE);
        style.update(css);
        return style;
    }

    /**
     * Font sizes and margins in pt, in, mm, cm, px and bare numbers (points) come out in whole
     * points; a value that is no length gives 0 instead of breaking the style.
     */
    @Test
    void lengthsConvertToPoints() throws Exception {
        // At 72 pt per inch, 0.25in = 18 and 2cm = 56.7, rounded to 57. 12px at 0.75 = 9, a bare
        // 14 is points, and 11.5pt rounds up to 12.
        assertEquals(18, style("font-size:0.25in").getSize());
        assertEquals(57, style("font-size:2cm").getSize());
        assertEquals(9, style("font-size:12px").getSize());
        assertEquals(14, style("font-size:14").getSize());
        assertEquals(12, style("font-size:11.5pt").getSize());

        // Property names match regardless of case. line-height:normal has no length and must not
        // stop the pieces after it.
        final ExDataStyle ex = exData("Font-Size:12pt; margin-top:2mm;line-height:normal;margin-bottom:0.1in;margin-left: 3pt");
        assertEquals(12, ex.size);
        // Margins run top, right, bottom, left: 2mm = 5.7 gives 6, right is unset so 0, 0.1in =
        // 7.2 gives 7, then 3.
        assertArrayEquals(new int[]{6, 0, 7, 3}, ex.margins);

        // The font node's size attribute takes units too: 0.5in = 36pt.
        final XFontInfo font = XFontInfo.getFontInfoFromNode(XQueryTest.parse("<font size=\"0.5in\"/>").getDocumentElement());
        assertEquals(36, font.getSize());
    }

    /**
     * Colours as #rrggbb, #rgb, rgb(r,g,b) and names; an unknown colour keeps the current one in
     * XFAStyle and gives none in ExDataStyle.
     */
    @Test
    void coloursParse() {
        assertEquals(new Color(0, 0, 0xdd), style("color:#0000DD").getColor());
        assertEquals(new Color(0xff, 0, 0x33), style("color:#f03").getColor());
        assertEquals(new Color(0, 128, 0), style("color:rgb(0, 128, 0)").getColor());
        assertEquals(new Color(0, 0, 255), style("color:blue").getColor());
        assertEquals(new Color(0, 0, 128), exData("color: Navy").color);
        // An unknown name and a five-digit hex value both leave BASE's colour.
        assertEquals(new Color(1, 2, 3), style("color:bluish").getColor());
        assertEquals(new Color(1, 2, 3), style("color:#12345").getColor());
        // A component out of range makes ExDataStyle give no colour at all.
        assertEquals(null, exData("color:rgb(300,0,0)").color);
    }

    /**
     * Spaces around names and values are ignored, and empty pieces or pieces without a colon are
     * skipped, in a style, in its parent on the stack, in the nested style itself and in exData.
     */
    @Test
    void spacesAndPiecesWithoutAColonAreTolerated() {
        final XFontInfo font = style("font-family: Serif; font-size : 20pt; font-weight:bold; ");
        assertEquals("Serif", font.getTypeFace());
        assertEquals(20, font.getSize());
        assertEquals(Font.BOLD, font.getWeight());

        final Stack<String> stack = new Stack<>();
        stack.push("font-weight:bold;;plain");
        stack.push("font-size:20pt;;color");
        // The style's own text is the stack top. Bold comes from the piece below it, which the
        // nested style inherits.
        final XFontInfo nested = new XFAStyle(stack.peek(), BASE, "x", 3317767, stack).getFontInfo();
        assertEquals(20, nested.getSize());
        assertEquals(Font.BOLD, nested.getWeight());

        assertEquals(20, exData("font-size : 20pt; font-weight: bold; ").size);
    }
}
