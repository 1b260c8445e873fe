package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XQueryTest {

    static Document parse(final String xml) throws Exception {
        // Package-private so that XFAStyleTest can build DOM nodes with it too.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Document merge(final String form, final String data) throws Exception {
        final Document template = parse("<template><subform name=\"form1\">" + form + "</subform></template>");
        // Data is wrapped in form1 to match the root subform's name. Passing null merges with no
        // data document at all.
        XQuery.combineDataWithTemp(template, data == null ? null : parse("<form1>" + data + "</form1>"));
        return template;
    }

    private static Element named(final Document doc, final String tag, final int index) {
        return (Element) doc.getElementsByTagName(tag).item(index);
    }

    private static String data(final Document doc, final String tag, final int index) {
        return XBox.getCustomData(named(doc, tag, index));
    }

    /**
     * Data merges into the template by name, a repeated subform takes one instance per
     * data record, fields get their SOM names, and the result prints to a file.
     */
    @Test
    void mergesDataIntoTemplate(@TempDir final File dir) throws Exception {
        // item has max -1, so each of the two item records gets an instance. Fields in document
        // order are name, qty 1, then qty 2.
        final Document t = merge("<subform name=\"page\"><field name=\"name\"/>"
                + "<subform name=\"item\"><occur min=\"1\" max=\"-1\"/><field name=\"qty\"/></subform></subform>",
            "<page><name>Bob</name><item><qty>1</qty></item><item><qty>2</qty></item></page>");

        assertEquals("Bob", data(t, "field", 0));
        assertEquals("1", data(t, "field", 1));
        assertEquals("2", data(t, "field", 2));
        assertEquals("form1.page.name", named(t, "field", 0).getAttribute("jName"));
        // SOM indices are zero-based: the second item instance is item[1].
        assertEquals("form1.page.item[1].qty", named(t, "field", 2).getAttribute("jName"));

        final File out = new File(dir, "merged.xml");
        XQuery.printXMLtoFile(t, out);
        // The file output keeps the added jName attributes.
        assertTrue(Files.readString(out.toPath()).contains("jName=\"form1.page.item[1]\""));
    }

    /**
     * A dynamic subform gets min instances.
     */
    @Test
    void occurrencesAreClonedToMin() throws Exception {
        // With no data, min 3 alone sets the count; the third instance is row[2].
        final Document t = merge("<subform name=\"row\"><occur min=\"3\" max=\"5\"/><field name=\"a\"/></subform>", null);
        assertEquals(3, t.getElementsByTagName("field").getLength());
        assertEquals("form1.row[2].a", named(t, "field", 2).getAttribute("jName"));
    }

    /**
     * A bind ref replaces the name in matching (with or without the $. root), dataRef walks a
     * dotted path with a zero-based index, global takes the first element of that name anywhere
     * in the data, and match none binds nothing.
     */
    @Test
    void bindsByRefDataRefAndGlobally() throws Exception {
        // Fields in order are x, r, g, n. $.pp renames subform p to pp. dataRef item[1] is the
        // second item, which holds 8. global finds g under b although the field sits in a. match
        // none gets nothing.
        final Document t = merge("<subform name=\"p\"><bind ref=\"$.pp\"/><field name=\"x\"><bind ref=\"xx\"/></field></subform>"
                + "<field name=\"r\"><bind match=\"dataRef\" ref=\"$record.list.item[1].qty\"/></field>"
                + "<subform name=\"a\"><field name=\"g\"><bind match=\"global\"/></field></subform><subform name=\"b\"/>"
                + "<field name=\"n\"><bind match=\"none\"/></field>",
            "<pp><xx>X</xx></pp><list><item><qty>7</qty></item><item><qty>8</qty></item></list><b><g>G</g></b><n>N</n>");

        assertEquals("X", data(t, "field", 0));
        assertEquals("8", data(t, "field", 1));
        assertEquals("G", data(t, "field", 2));
        assertNull(data(t, "field", 3));
        // The data name follows the binds, while the SOM name keeps the template names.
        assertEquals("form1.pp.xx", XQuery.getDataBindName(named(t, "field", 0)));
        assertEquals("form1.p.x", XQuery.getSomBindName(named(t, "field", 0)));
        // With match none the data name stops at the root.
        assertEquals("form1", XQuery.getDataBindName(named(t, "field", 3)));
    }

    /**
     * An optional subform without data is hidden, one with data stays visible; a radio group
     * keeps its value for the buttons to read.
     */
    @Test
    void unmappedOptionalSubformIsHidden() throws Exception {
        // Subform 0 is form1, so 1 is opt and 2 is used. Field 3 is r2, which receives the group
        // value 2.
        final Document t = merge("<subform name=\"opt\"><occur min=\"0\" max=\"1\"/><field name=\"a\"/></subform>"
                + "<subform name=\"used\"><occur min=\"0\" max=\"1\"/><field name=\"b\"/></subform>"
                + "<exclGroup name=\"grp\"><field name=\"r1\"/><field name=\"r2\"/></exclGroup>",
            "<used><b>B</b></used><grp>2</grp>");

        assertEquals("hidden", named(t, "subform", 1).getAttribute("presence"));
        // getAttribute returns an empty string for a missing attribute, so used has no presence
        // set.
        assertEquals("", named(t, "subform", 2).getAttribute("presence"));
        assertEquals("B", data(t, "field", 1));
        assertEquals("2", data(t, "field", 3));
        assertEquals("form1.grp", named(t, "exclGroup", 0).getAttribute("jName"));
    }

    /**
     * Unnamed nodes get NoDataBind names and a SOM index among siblings of the same tag; a
     * subformSet is left out of the data name but kept in the SOM name.
     */
    @Test
    void namesUnnamedNodesAndSubformSets() throws Exception {
        // Fields in order: a, the unnamed one, then b inside s.
        final Document t = merge("<field name=\"a\"/><field/><subformSet><subform name=\"s\"><field name=\"b\"/></subform></subformSet>", null);

        final NodeList fields = t.getElementsByTagName("field");
        // It is the second field under form1, so both names carry index 1.
        assertEquals("NoDataBind-field-1", ((Element) fields.item(1)).getAttribute("jName"));
        assertEquals("field[1]", ((Element) fields.item(1)).getAttribute(XQuery.JSOMBIND));
        assertEquals("form1.subformSet.s.b", XQuery.getSomBindName(fields.item(2)));
        assertEquals("form1.s.b", XQuery.getDataBindName(fields.item(2)));
    }

    /**
     * A data node's bind name goes to its direct child of that name, not to a deeper one that
     * comes first in the document.
     */
    @Test
    void datasetBindNamesGoToDirectChildren() throws Exception {
        final String xml = "<data><form><addr><name>Deep</name></addr><name>Direct</name></form></data>";
        final Document d = parse(xml);
        // The empty list is the starting path, and here every step gets an index [0].
        XQuery.datasetToSomBind(d.getDocumentElement(), new ArrayList<>());
        // In document order, name 0 is the deep one under addr.
        assertEquals("form[0].addr[0].name[0]", named(d, "name", 0).getAttribute(XQuery.JSOMBIND));
        assertEquals("form[0].name[0]", named(d, "name", 1).getAttribute(XQuery.JSOMBIND));

        final Document z = parse(xml);
        XQuery.datasetToSomBindZeroOmit(z.getDocumentElement(), new ArrayList<>());
        // The zero-omit variant drops the [0] indices.
        assertEquals("form.name", named(z, "name", 1).getAttribute(XQuery.JSOMBIND));
    }
}
