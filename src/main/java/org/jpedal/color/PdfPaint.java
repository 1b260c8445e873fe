package org.jpedal.color;

import java.awt.Paint;

/**
 * A paint that also answers its colour as packed 0xAARRGGBB.
 */
public interface PdfPaint extends Paint {

    /**
     * This matches java.awt.Color.getRGB, so PdfColor meets it without its own method.
     */
    int getRGB();
}
