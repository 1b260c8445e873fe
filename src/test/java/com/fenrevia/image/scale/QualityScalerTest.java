/*
 * Checks both QualityScaler entry points: getScaledImage on a packed ARGB image and on a 16-bit
 * image with a custom colour model, and getScaledBytes on an interleaved byte buffer. Every source
 * is filled with flat colours, so the expected output is known whatever weights the filter uses.
 */
package com.fenrevia.image.scale;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class QualityScalerTest {

    @Test
    void scalesOpaqueImageKeepingItOpaque() {
        // left half red, right half blue
        final BufferedImage src = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Split at x = 8, so after halving to 8 columns the middle columns may blend, but
                // column 0 must stay pure red and column 7 pure blue.
                src.setRGB(x, y, x < 8 ? 0xFFFF0000 : 0xFF0000FF);
            }
        }

        final BufferedImage scaled = QualityScaler.getScaledImage(src, 8, 8);

        assertEquals(BufferedImage.TYPE_INT_ARGB, scaled.getType());
        assertEquals(8, scaled.getWidth());
        for (final int argb : scaled.getRGB(0, 0, 8, 8, null, 0, 8)) {
            // The source is opaque but held in an ARGB type, so the scaled pixels must keep alpha
            // 0xFF everywhere, edges included.
            assertEquals(0xFF, argb >>> 24);
        }
        assertEquals(0xFFFF0000, scaled.getRGB(0, 4));
        assertEquals(0xFF0000FF, scaled.getRGB(7, 4));
    }

    @Test
    void scalesInterleavedBytes() {
        final byte[] src = new byte[8 * 6 * 3];
        for (int i = 0; i < src.length; i += 3) {
            src[i] = 10;
            src[i + 1] = (byte) 200;
            src[i + 2] = 90;
        }

        // The length check of 4 * 3 * 3 = 36 ties the last three arguments to target width, height
        // and bytes per pixel.
        final byte[] out = QualityScaler.getScaledBytes(src, 8, 6, 4, 3, 3);

        assertEquals(4 * 3 * 3, out.length);
        for (int i = 0; i < out.length; i += 3) {
            assertArrayEquals(new byte[]{10, (byte) 200, 90}, Arrays.copyOfRange(out, i, i + 3));
        }
    }

    @Test
    void scalesCustomTypeBelowFourPixels() {
        // 16-bit RGB has no predefined image type
        final ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
            Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        // A USHORT ComponentColorModel gives BufferedImage.TYPE_CUSTOM, so the scaler cannot rely
        // on a predefined type here.
        final BufferedImage src = new BufferedImage(cm, cm.createCompatibleWritableRaster(8, 8), false, null);
        final Graphics2D g = src.createGraphics();
        g.setColor(new Color(30, 120, 220));
        g.fillRect(0, 0, 8, 8);
        g.dispose();

        final BufferedImage scaled = QualityScaler.getScaledImage(src, 2, 2);

        assertEquals(2, scaled.getWidth());
        // 30, 120 and 220 are 0x1E, 0x78 and 0xDC, so the flat colour must survive the 16-bit path
        // exactly.
        assertEquals(0xFF1E78DC, scaled.getRGB(1, 1));
    }
}
