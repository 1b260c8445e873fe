package com.fenrevia.pdf.acroforms.xfa.shadings;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;

import org.jpedal.color.PdfColor;
import org.junit.jupiter.api.Test;

/**
 * Reads single device pixels from the XFA pattern paint context.
 */
class XFAPatternContextTest {

    private static final int LINE = 0x0000ff;
    private static final int BACK = 0xffffff;

    /**
     * RGB of one device pixel of a pattern over the box (10,120)-(60,160) on a 203-pixel-high
     * page, so the box top is device row 43.
     */
    private static int pixel(final int type, final int x, final int y) {
        final PaintContext context = XFAShadingFactory.createLinearXFAShading(new float[]{10, 120, 60, 160}, 0, 0,
                new PdfColor(255, 255, 255), new PdfColor(0, 0, 255), type)
            .createContext(ColorModel.getRGBdefault(), new Rectangle(0, 0, 70, 100), new Rectangle(0, 0, 70, 100), new AffineTransform(), null);
        ((XFAShadeContext) context).setValues(0, 0, 1f, 203);
        // A one-pixel raster at device (x,y).
        final int[] p = context.getRaster(x, y, 1, 1).getPixel(0, 0, (int[]) null);
        // Packs the three channels into one RGB value.
        return (p[0] << 16) | (p[1] << 8) | p[2];
    }

    /**
     * Rows are counted from the box top (pHeight - y2): 8 rows down (51) is a cross-hatch line,
     * and offsets of 3 across and 3 or 5 down are on the diagonals.
     */
    @Test
    void patternsCountRowsFromTheBoxTopInDeviceSpace() {
        // The box top is row 43. Row 51 = 43 + 8 is a cross-hatch line and 48 = 43 + 5 is not. x =
        // 13 is 3 across from 10. Diagonal lines fall at 3 down (46) for crossDiagonal and 5 down
        // (48) for diagonalRight.
        assertAll(
            () -> assertEquals(LINE, pixel(XFAShadeContext.CROSSHATCH, 12, 51)),
            () -> assertEquals(BACK, pixel(XFAShadeContext.CROSSHATCH, 12, 48)),
            () -> assertEquals(LINE, pixel(XFAShadeContext.CROSSDIAGONAL, 13, 46)),
            () -> assertEquals(BACK, pixel(XFAShadeContext.CROSSDIAGONAL, 13, 47)),
            () -> assertEquals(LINE, pixel(XFAShadeContext.DIAGONALRIGHT, 13, 48)),
            () -> assertEquals(BACK, pixel(XFAShadeContext.DIAGONALRIGHT, 13, 46)));
    }

    /**
     * At a thumbnail scaling of 0.1 the 8 unit spacing is under one pixel; the pattern still
     * paints, with a line on every pixel.
     */
    @Test
    void patternPaintsAtAScalingBelowOneEighth() {
        final PaintContext context = XFAShadingFactory.createLinearXFAShading(new float[]{10, 120, 60, 160}, 0, 0,
                new PdfColor(255, 255, 255), new PdfColor(0, 0, 255), XFAShadeContext.DIAGONALRIGHT)
            .createContext(ColorModel.getRGBdefault(), new Rectangle(0, 0, 7, 10), new Rectangle(0, 0, 7, 10), new AffineTransform(), null);
        ((XFAShadeContext) context).setValues(0, 0, 0.1f, 20);
        final int[] p = context.getRaster(1, 4, 1, 1).getPixel(0, 0, (int[]) null);
        assertEquals(LINE, (p[0] << 16) | (p[1] << 8) | p[2]);
    }
}
