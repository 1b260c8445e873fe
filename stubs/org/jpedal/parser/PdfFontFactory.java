// Stand-in for the PDF font engine's font factory: makes fonts from java.awt.Font faces.
package org.jpedal.parser;

import java.awt.Font;

import org.jpedal.fonts.PdfFont;
import org.jpedal.io.PdfObjectReader;

/**
 * Creates fonts for the typefaces a form names.
 */
public class PdfFontFactory {

    /**
     * The reader is not needed: fonts come from the platform.
     */
    public PdfFontFactory(final PdfObjectReader reader) {
    }

    /**
     * A font of the typeface, or the platform's substitute, in the style given (Font.PLAIN,
     * BOLD, ITALIC or BOLD|ITALIC).
     */
    public PdfFont createFont(final String typeface, final int style) {
        return new PdfFont(new Font(typeface, style, 1));
    }
}
