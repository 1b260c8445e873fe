package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * 8-bit gray image (TYPE_BYTE_GRAY); values are 0 to 255.
 */
public class ToolGray extends Tooler {

    private final byte[] pixels;

    public ToolGray(final int width, final int height) {
        super(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY));
        // y * width + x holds because a new TYPE_BYTE_GRAY raster has one byte per pixel and no
        // row padding.
        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public void set(final int x, final int y, final int value) {
        pixels[y * width + x] = (byte) value;
    }

    /**
     * Takes one byte per pixel, row after row; bytes past the first image are ignored.
     */
    public void setData(final byte[] data) {
        // Short data leaves the remaining pixels 0, which is black.
        System.arraycopy(data, 0, pixels, 0, Math.min(data.length, pixels.length));
    }
}
