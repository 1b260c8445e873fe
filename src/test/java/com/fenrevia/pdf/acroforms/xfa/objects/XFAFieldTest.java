/*
 * Builds XFAField objects from template markup and merged data. It checks their type, subtype,
 * flags, formatted values, list options, appearance and bounding boxes. The fields helper reuses
 * the 200 x 200 pt template from XFADrawTest, wraps the data fragment in form1 and builds every
 * field element in document order. With a renderer it also paints captions and borders onto that
 * page; without one it passes nulls for the renderer, text handler and decoder.
 */
package com.fenrevia.pdf.acroforms.xfa.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.fenrevia.pdf.acroforms.xfa.XFAPageContent;
import com.fenrevia.pdf.acroforms.xfa.XQuery;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.text.Tj;
import org.jpedal.render.DynamicVectorRenderer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XFAFieldTest {

    /**
     * Expected getType results for text and button fields, compared as plain numbers.
     */
    private static final int TEXT = 0x2448;
    private static final int BUTTON = 1197118;

    /**
     * Merges the data (may be null) into the page content and builds every field, on the
     * renderer when one is given.
     */
    private static XFAField[] fields(final String content, final String data, final DynamicVectorRenderer dvr) throws Exception {
        // The data fragment is wrapped in one form1 root element, named like the template's top
        // subform.
        final Document doc = XFADrawTest.template(content);
        XQuery.combineDataWithTemp(doc, data == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<form1>" + data + "</form1>"))));
        final Node pageArea = doc.getElementsByTagName("pageArea").item(0);
        final NodeList nodes = doc.getElementsByTagName("field");
        final XFAField[] fields = new XFAField[nodes.getLength()];
        for (int i = 0; i < fields.length; i++) {
            // Each field shares the page area but gets a fresh XFAPageContent and resource map. Tj
            // and the stream decoder exist only when a renderer is given.
            fields[i] = new XFAField(dvr == null ? null : new Tj(dvr), nodes.item(i), pageArea, 1, dvr, new PdfObjectReader(),
                new XFAPageContent(), dvr == null ? null : new PdfStreamDecoder(), new HashMap<>());
        }
        return fields;
    }

    /**
     * Returns the first field, built without a renderer.
     */
    private static XFAField field(final String field, final String data) throws Exception {
        return fields(field, data, null)[0];
    }

    /**
     * A text field with a caption and borders takes its bound value, draws its caption
     * and border, keeps the value box right of the caption and gets an appearance image.
     */
    @Test
    void buildsTextFieldWithCaption() throws Exception {
        final XFADrawTest.Page page = XFADrawTest.newPage();
        final XFAField f = fields("<field name=\"name\" x=\"10pt\" y=\"10pt\" w=\"150pt\" h=\"20pt\"><ui><textEdit/></ui>"
            + "<font typeface=\"Serif\" size=\"10pt\"/><caption reserve=\"40pt\"><value><text>Name:</text></value></caption>"
            + "<border><edge><color value=\"255,0,0\"/></edge></border></field>", "<name>Bob</name>", page)[0];

        assertEquals(XFAField.XFARawDataType.TEXTEDIT, f.getXFARawDataType());
        assertEquals(TEXT, f.getType());
        // The field takes the bound data Bob, and key 36 gives the dotted name form1.name.
        assertEquals("Bob", f.getTextStreamValue(38));
        assertEquals("form1.name", f.getTextStreamValue(36));
        assertTrue(f.getTextStreamValue(5137).endsWith("(Bob)Tj "));
        // The 40 pt caption reserve moves the value box from x = 10 to x = 50 and narrows it from
        // 150 to 110. Counted up from the page bottom, y is 200 - 10 - 20 = 170.
        assertEquals(new Rectangle(50, 170, 110, 20), f.getBoundingRectangle());
        assertEquals(List.of("Name:"), page.texts);
        // The pixel (100,10) lies on the field's top edge at y = 10, where the red border is
        // painted on the page.
        assertEquals(0xff0000, page.rgb(100, 10));
        // The appearance image is as wide as the value box, not the whole field.
        assertEquals(110, f.getAppearanceImage().getWidth());
    }

    /**
     * Text: multi-line and read-only flags, a text picture applied to data, and the value child
     * used without data.
     */
    @Test
    void textFieldFlagsAndValue() throws Exception {
        final XFAField[] f = fields("<field name=\"ssn\" access=\"readOnly\" w=\"100pt\" h=\"20pt\"><ui><textEdit multiLine=\"1\"/></ui>"
            + "<format><picture>text{999-99-9999}</picture></format></field>"
            + "<field name=\"v\" w=\"100pt\" h=\"20pt\"><ui><textEdit/></ui><value><text>plain</text></value></field>"
            + "<field name=\"pw\" w=\"100pt\" h=\"20pt\"><ui><passwordEdit/></ui><value><text>secret</text></value></field>",
            "<ssn>123456789</ssn>", null);

        // The nines in the picture take the nine digits in order, and the dashes are copied in
        // between.
        assertEquals("123-45-6789", f[0].getTextStreamValue(38));
        assertTrue(f[0].isFlagSet(13));
        assertTrue(f[0].isFlagSet(1));
        // Without data, v falls back to its value child.
        assertEquals("plain", f[1].getTextStreamValue(38));
        assertFalse(f[1].isFlagSet(13));
        assertTrue(f[2].isFlagSet(14));
        assertEquals(6, f[2].getSubtype());
        // Unlike v, the password field gives no value under key 38, even though it has a value
        // child.
        assertNull(f[2].getTextStreamValue(38));
    }

    /**
     * Numeric and date pictures: grouping and rounding, a negative number, no data gives no value,
     * a date read with the edit picture and written with the display picture.
     */
    @Test
    void formatsNumbersAndDates() throws Exception {
        final String num = "<ui><numericEdit/></ui><format><picture>num{z,zz9.99}</picture></format></field>";
        final XFAField[] f = fields("<field name=\"a\">" + num + "<field name=\"b\">" + num + "<field name=\"c\">" + num
                + "<field name=\"d\"><ui><dateTimeEdit/></ui><format><picture>date{DD.MM.YYYY}</picture></format></field>"
                + "<field name=\"e\"><ui><dateTimeEdit/><picture>date{MM/DD/YY}</picture></ui>"
                + "<format><picture>date{EEE, MMM D, YYYY}</picture></format></field>"
                + "<field name=\"g\"><ui><dateTimeEdit/></ui><format><picture>date{DD.MM.YYYY}</picture></format>"
                + "<value><date>2023-12-31</date></value></field>",
            "<a>1234.567</a><b>-0.5</b><d>2024-03-05</d><e>03/05/24</e>", null);

        assertEquals(XFAField.XFARawDataType.NUMERICEDIT, f[0].getXFARawDataType());
        // The picture z,zz9.99 groups thousands and rounds 1234.567 to two places. The value -0.5
        // keeps its sign and gets two decimals.
        assertEquals("1,234.57", f[0].getTextStreamValue(38));
        assertEquals("-0.50", f[1].getTextStreamValue(38));
        // c has neither data nor a value child, so no value is produced.
        assertNull(f[2].getTextStreamValue(38));
        assertEquals(TEXT, f[3].getType());
        assertTrue(f[3].isDateTimeField());
        assertEquals("05.03.2024", f[3].getTextStreamValue(38));
        // e reads 03/05/24 with its ui picture MM/DD/YY as 5 March 2024. It then writes that date
        // with the format picture, adding weekday and month abbreviations.
        assertEquals("Tue, Mar 5, 2024", f[4].getTextStreamValue(38));
        // Without data, g formats its ISO value child 2023-12-31 with DD.MM.YYYY.
        assertEquals("31.12.2023", f[5].getTextStreamValue(38));
    }

    /**
     * Choice lists: display texts with keys, the selection from data matched on the key, a
     * multi-select list, and data with no items giving a one-entry list.
     */
    @Test
    void choiceListOptionsAndSelection() throws Exception {
        final XFAField[] f = fields("<field name=\"fruit\"><ui><choiceList/></ui>"
                + "<items><text>Apple</text><text>Banana</text></items><items><text>a</text><text>b</text></items></field>"
                + "<field name=\"multi\"><ui><choiceList open=\"multiSelect\"/></ui><items><text>X</text></items></field>"
                + "<field name=\"free\"><ui><choiceList/></ui></field>",
            "<fruit>B</fruit><free>Z</free>", null);

        assertEquals(0x1338, f[0].getType());
        assertTrue(f[0].isFlagSet(18));
        assertEquals(2, f[0].getSubtype());
        // The first items list gives the display texts and the second gives the keys, so the map
        // runs from key to text.
        assertEquals(Map.of("a", "Apple", "b", "Banana"), f[0].getValuesMap(true));
        // Data B selects Banana, the item whose key is b, and that display text appears in the
        // appearance stream.
        assertEquals("Banana", f[0].getSelectedItem());
        assertTrue(f[0].getTextStreamValue(5137).contains("(Banana)"));
        assertTrue(f[1].isFlagSet(22));
        assertEquals(FormFactory.LIST, f[1].getSubtype());
        // With one items list, each text is both key and display text.
        assertEquals(Map.of("X", "X"), f[1].getValuesMap(true));
        // free has no items, yet its data value Z still becomes the selection.
        assertEquals("Z", f[2].getSelectedItem());
    }

    /**
     * Check boxes take their on or off value from the items, shrink to the button size and sit
     * vertically centred; radios in an exclusion group read the group's value.
     */
    @Test
    void checkBoxesAndRadios() throws Exception {
        final String items = "<items><text>yes</text><text>no</text></items>";
        final XFAField[] f = fields("<field name=\"c1\" x=\"10pt\" y=\"10pt\" w=\"100pt\" h=\"20pt\"><ui><checkButton size=\"12pt\"/></ui>"
                + items + "</field><field name=\"c2\"><ui><checkButton/></ui>" + items + "</field>"
                + "<exclGroup name=\"grp\"><field name=\"r1\"><ui><checkButton/></ui><items><text>1</text></items></field>"
                + "<field name=\"r2\"><ui><checkButton/></ui><items><text>2</text></items></field></exclGroup>",
            "<c1>yes</c1><c2>maybe</c2><grp>2</grp>", null);

        assertEquals(BUTTON, f[0].getType());
        assertEquals(9, f[0].getSubtype());
        assertEquals("yes", f[0].getTextStreamValue(38));
        // The 12 pt button keeps x = 10 and is centred in the 20 pt height. Its top is 10 + (20 -
        // 12) / 2 = 14, so y = 200 - 14 - 12 = 174.
        assertEquals(new Rectangle(10, 174, 12, 12), f[0].getBoundingRectangle());
        // "maybe" matches neither item, so c2 takes the second item, no.
        assertEquals("no", f[1].getTextStreamValue(38));
        assertEquals(8, f[2].getSubtype());
        assertTrue(f[2].isFlagSet(16));
        // The group value 2 does not match r1's item 1, so r1 reads 0 while r2 reads 2. r2 reports
        // the group's name, form1.grp, under key 36.
        assertEquals("0", f[2].getTextStreamValue(38));
        assertEquals("2", f[3].getTextStreamValue(38));
        assertEquals("form1.grp", f[3].getTextStreamValue(36));
    }

    /**
     * Push buttons keep the border stroke, fill and caption colour their appearance is painted
     * from.
     */
    @Test
    void pushButtonAppearance() throws Exception {
        final XFAField f = field("<field name=\"go\" w=\"60pt\" h=\"20pt\"><ui><button/></ui>"
            + "<caption><font typeface=\"Serif\" size=\"12pt\"><fill><color value=\"0,0,255\"/></fill></font><value><text>Go</text></value></caption>"
            + "<border><edge stroke=\"raised\"/><fill><color value=\"200,100,50\"/></fill></border></field>", null);

        assertEquals(XFAField.XFARawDataType.BUTTON, f.getXFARawDataType());
        assertTrue(f.isFlagSet(17));
        // The raised edge stroke comes back as 7, and the border fill comes back as three floats
        // under key 4631.
        assertEquals(7, f.getBorderStroke());
        assertArrayEquals(new float[]{200, 100, 50}, f.getFloatArray(4631));
        assertEquals(Color.BLUE, f.getTextColor());
        assertNotNull(f.getAppearanceImage());
        // The centre pixel of the 60 x 20 appearance shows the border fill, even though no page
        // renderer was given.
        assertEquals(new Color(200, 100, 50), new Color(f.getAppearanceImage().getRGB(30, 10)));
    }

    /**
     * A field's box adds its subforms' offsets; an anchor moves it only in a positioned
     * container; a hidden field gets no area.
     */
    @Test
    void placesFieldBoxes() throws Exception {
        final String ui = " w=\"40pt\" h=\"20pt\"><ui><textEdit/></ui></field>";
        final XFAField[] f = fields("<subform x=\"20pt\" y=\"30pt\"><field name=\"a\" x=\"60pt\" y=\"40pt\" anchorType=\"middleCenter\"" + ui
            + "<subform layout=\"tb\" x=\"100pt\"><field name=\"b\"" + ui + "<field name=\"c\" anchorType=\"bottomRight\"" + ui + "</subform>"
            + "</subform><field name=\"d\" presence=\"hidden\"" + ui, null, null);

        // a sits in a positioned subform, so middleCenter applies. That gives x = 20 + 60 - 40 / 2
        // = 60 and top = 30 + 40 - 20 / 2 = 60, so y = 200 - 60 - 20 = 120.
        assertEquals(new Rectangle(60, 120, 40, 20), f[0].getBoundingRectangle());
        // b flows in the tb subform at x = 20 + 100 = 120 with top 30, so y = 200 - 30 - 20 = 150.
        assertEquals(new Rectangle(120, 150, 40, 20), f[1].getBoundingRectangle());
        // c stacks under b with top 50, giving y = 130, and its bottomRight anchor has no effect
        // in the flowed container.
        assertEquals(new Rectangle(120, 130, 40, 20), f[2].getBoundingRectangle());
        // A hidden field gets an empty rectangle at the origin.
        assertEquals(new Rectangle(0, 0, 0, 0), f[3].getBoundingRectangle());
    }
}
