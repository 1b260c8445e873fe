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
                assertEquals(30, argb >> 16 & 0xFF, 1);
                assertEquals(220, argb & 0xFF, 1);
            }
        }
    }
}
