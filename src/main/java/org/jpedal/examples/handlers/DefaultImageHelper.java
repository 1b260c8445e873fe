package org.jpedal.examples.handlers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes image file bytes (PNG, JPEG, GIF, BMP and the other formats ImageIO reads).
 */
public class DefaultImageHelper {

    /**
     * The decoded image, or null when no ImageIO reader knows the format.
     */
    public static BufferedImage read(final byte[] data) throws IOException {
        // A null array throws NullPointerException from the stream constructor.
        return ImageIO.read(new ByteArrayInputStream(data));
    }
}
