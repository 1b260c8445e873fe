package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * 16-bit gray image (TYPE_USHORT_GRAY); values are 0 to 65535.
 */
public class ToolGray16 extends Tooler {

    private final short[] pixels;

    public ToolGray16(final int width, final int height) {
        super(new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY));
        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public void set(final int x, final int y, final int value) {
        pixels[y * width + x] = (short) value;
    }

    /**
     * Takes two bytes per pixel, low byte first, row after row; bytes past the first image are
     * ignored.
     */
    public void setData(final byte[] data) {
        // An odd trailing byte is dropped, and a short array leaves the later pixels 0.
        final int count = Math.min(data.length / 2, pixels.length);
        for (int i = 0; i < count; i++) {
            // Bytes 0x34 0x12 give 0x1234. The cast to short keeps all 16 bits for the unsigned
            // raster.
            pixels[i] = (short) (data[i * 2] & 0xFF | (data[i * 2 + 1] & 0xFF) << 8);
        }
    }
}
