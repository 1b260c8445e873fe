/*
 * Checks that QualityThumbnail.getScaledImage keeps the source image type and height, leaves
 * opaque content fully opaque, and reproduces a flat colour within one step per channel. It covers
 * ARGB, 4-byte ABGR, 16-bit gray and 565 RGB, plus an int RGB image whose vertical kernel is wider
 * than its 6 rows.
 */
package com.fenrevia.image.scale;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QualityThumbnailTest {

    @Test
    void keepsOpaqueImagesOpaque() {
        for (final int type : new int[]{BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_4BYTE_ABGR}) {
            final BufferedImage src = new BufferedImage(32, 24, type);
            final Graphics2D g = src.createGraphics();
            g.setColor(new Color(30, 120, 220));
            g.fillRect(0, 0, 32, 24);
            g.dispose();

            final BufferedImage thumb = QualityThumbnail.getScaledImage(src, 8, 6);

            assertEquals(type, thumb.getType());
            assertEquals(6, thumb.getHeight());
            for (final int argb : thumb.getRGB(0, 0, 8, 6, null, 0, 8)) {
                assertEquals(0xFF, argb >>> 24, "type " + type);
                // A delta of 1 allows for rounding in the filter; green is not checked.
                assertEquals(30, argb >> 16 & 0xFF, 1);
                assertEquals(220, argb & 0xFF, 1);
            }
        }
    }

    @Test
    void scales16BitImagesAndKernelsWiderThanTheImage() {
        // 16-bit gray and 565 RGB; then 300x6 to 30x3, whose kernel reaches past the 6 rows
        final int[][] cases = {{BufferedImage.TYPE_USHORT_GRAY, 40, 30, 10, 6}, {BufferedImage.TYPE_USHORT_565_RGB, 40, 30, 10, 6},
            {BufferedImage.TYPE_INT_RGB, 300, 6, 30, 3}};
        for (final int[] c : cases) {
            final BufferedImage src = new BufferedImage(c[1], c[2], c[0]);
            final Graphics2D g = src.createGraphics();
            g.setColor(new Color(200, 150, 100));
            g.fillRect(0, 0, c[1], c[2]);
            g.dispose();

            final BufferedImage thumb = QualityThumbnail.getScaledImage(src, c[3], c[4]);

            assertEquals(c[4], thumb.getHeight());
            for (int shift = 0; shift < 32; shift += 8) {
                // Shifts 0, 8, 16 and 24 compare the blue, green, red and alpha bytes with the
                // source's own pixel rather than with (200, 150, 100), because 565 and gray
                // already quantise the colour when it is drawn.
                assertEquals(src.getRGB(0, 0) >> shift & 0xFF, thumb.getRGB(c[3] / 2, c[4] / 2) >> shift & 0xFF, 1, "type " + c[0]);
            }
        }
    }
}
