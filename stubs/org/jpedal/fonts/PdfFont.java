// Stand-in for the PDF font engine's font: a face and style over java.awt.Font.
package org.jpedal.fonts;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * A font with the widths the text layout measures.
 */
public class PdfFont {

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private final Font font;

    public PdfFont(final Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Advance width of the text in points at the given size.
     */
    public double getStringWidth(final String text, final float size) {
        return font.deriveFont(size).getStringBounds(text, FRC).getWidth();
    }
}
