/*
 * Builds a TYPE_INT_ARGB image whose pixels are written straight into its backing int array.
 */
package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 8-bit RGB image with alpha (TYPE_INT_ARGB, not premultiplied); values are 0xAARRGGBB.
 */
public class ToolARGB extends Tooler {

    private final int[] pixels;

    public ToolARGB(final int width, final int height) {
        super(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
        // This is the raster's backing array, so writes show in the image at once.
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public void set(final int x, final int y, final int value) {
        // Row-major index, so pixel (2, 1) of a 10-wide image is index 12.
        pixels[y * width + x] = value;
    }
}
