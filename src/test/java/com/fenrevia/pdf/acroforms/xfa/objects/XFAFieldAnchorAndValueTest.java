/*
 * Checks the placement and value text of XFAField objects built without a renderer. The field
 * helper merges the data into a 100 x 100 pt page template with XQuery.combineDataWithTemp. It
 * then constructs the chosen field element with a null renderer, text handler and decoder. As a
 * result, only the bounding rectangle and the strings from getTextStreamValue are tested.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.fenrevia.pdf.acroforms.xfa.XFAFormStream;
import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XFontInfo;
import com.fenrevia.pdf.acroforms.xfa.XQuery;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.parser.PdfFontFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XFAFieldAnchorAndValueTest {

    /**
     * Merges the data into a 100 x 100 pt page holding the fields and builds field number index
     * without a renderer.
     */
    private static XFAField field(final String fields, final String data, final int index) throws Exception {
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        final Document template = builder.parse(new InputSource(new StringReader(
            "<template><subform name=\"form1\"><pageSet><pageArea name=\"P1\"><medium stock=\"custom\" short=\"100pt\" long=\"100pt\"/>"
                + "</pageArea></pageSet><subform name=\"page1\" x=\"0\" y=\"0\" w=\"100pt\" h=\"100pt\">" + fields + "</subform></subform></template>")));
        // A null data string skips parsing and passes null, so the field gets only what the
        // template gives it.
        XQuery.combineDataWithTemp(template, data == null ? null : builder.parse(new InputSource(new StringReader(data))));
        return new XFAField(null, template.getElementsByTagName("field").item(index), template.getElementsByTagName("pageArea").item(0), 1,
            null, new PdfObjectReader(), new XFAPageContent(), null, new HashMap<>());
    }

    /**
     * A topRight anchor puts the box's left edge one width left of x.
     */
    @Test
    void topRightAnchorMovesTheBoxLeft() throws Exception {
        final XFAField f = field("<field name=\"a\" x=\"60pt\" y=\"10pt\" w=\"40pt\" h=\"20pt\" anchorType=\"topRight\"><ui><imageEdit/></ui></field>", null, 0);

        // The anchor's x marks the right edge, so the left edge is 60 - 40 = 20.
        assertEquals(20, f.getBoundingRectangle().x);
    }

    /**
     * Without a picture only a trailing ".00" is cut from a numeric value.
     */
    @Test
    void numericValueLosesOnlyATrailingZeroFraction() throws Exception {
        final String fields = "<field name=\"n\"><ui><numericEdit/></ui></field><field name=\"m\"><ui><numericEdit/></ui></field>";
        final String data = "<form1><page1><n>3.005</n><m>12.00</m></page1></form1>";

        // 3.005 keeps all its digits, while 12.00 loses its zero fraction and becomes 12.
        assertEquals("3.005", field(fields, data, 0).getTextStreamValue(38));
        assertEquals("12", field(fields, data, 1).getTextStreamValue(38));
    }

    /**
     * A right-aligned single-line value is placed by its own font's width, not the caption's.
     */
    @Test
    void rightAlignedValueIsMeasuredInTheFieldFont() throws Exception {
        final XFAField f = field("<field name=\"b\" x=\"0pt\" y=\"40pt\" w=\"100pt\" h=\"20pt\"><ui><numericEdit/></ui>"
            + "<font typeface=\"Courier\" size=\"20pt\"/><para hAlign=\"right\"/><caption><font typeface=\"Courier\" size=\"6pt\"/></caption></field>",
            "<form1><page1><b>42</b></page1></form1>", 0);

        // Captures the x offset written just before the Td that shows (42) in the stream read
        // under key 5137.
        final Matcher m = Pattern.compile("TFS (\\S+) 0 Td \\(42\\)Tj").matcher(f.getTextStreamValue(5137));
        assertTrue(m.find(), f.getTextStreamValue(5137));
        final double width = XFAFormStream.getPdfFontTotalWidth(new XFontInfo("Courier", 20, Font.PLAIN), "42", null, new HashMap<>(), new PdfFontFactory(null));
        // The expected offset is the box width, less the width of "42" in 20 pt Courier, less 5.
        // Measuring in the 6 pt caption font would give a larger offset and fail this check.
        assertEquals(f.getBoundingRectangle().width - width - 5, Double.parseDouble(m.group(1)), 1e-6);
    }
}
