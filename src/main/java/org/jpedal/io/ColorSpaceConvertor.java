package org.jpedal.io;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Image colour model conversions.
 */
public class ColorSpaceConvertor {

    /**
     * Copies the image into a new TYPE_INT_ARGB image of the same size.
     */
    public static BufferedImage convertToARGB(final BufferedImage image) {
        final BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = argb.createGraphics();
        // This always returns a new image, even when the input is already TYPE_INT_ARGB.
        // Transparency is kept.
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return argb;
    }
}
