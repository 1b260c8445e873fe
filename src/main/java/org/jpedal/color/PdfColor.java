package org.jpedal.color;

import java.awt.Color;

/**
 * A solid colour with 0-255 components.
 */
public class PdfColor extends Color implements PdfPaint {

    public PdfColor(final int r, final int g, final int b) {
        // java.awt.Color throws IllegalArgumentException for a component outside 0-255.
        super(r, g, b);
    }
}
