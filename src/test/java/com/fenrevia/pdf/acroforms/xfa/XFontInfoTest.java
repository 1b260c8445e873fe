/*
 * Checks that XFontInfo.getFontInfoFromNode reads posture from a font element parsed from inline
 * XML.
 */
package com.fenrevia.pdf.acroforms.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class XFontInfoTest {

    private static Node font(final String xml) throws Exception {
        // Returns the root element, which is the font element itself.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Only posture="italic" makes the font italic; "normal" keeps it plain.
     */
    @Test
    void postureIsItalicOnlyForItalic() throws Exception {
        // An explicit "normal" must still give PLAIN, not be taken as some non-default posture.
        assertEquals(Font.PLAIN, XFontInfo.getFontInfoFromNode(font("<font typeface=\"Arial\" posture=\"normal\"/>")).getPosture());
        assertEquals(Font.ITALIC, XFontInfo.getFontInfoFromNode(font("<font typeface=\"Arial\" posture=\"italic\"/>")).getPosture());
    }
}
