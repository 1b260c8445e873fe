package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * 8-bit RGB image (TYPE_INT_RGB); values are 0x00RRGGBB.
 */
public class ToolRGB extends Tooler {

    private final int[] pixels;

    public ToolRGB(final int width, final int height) {
        super(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public void set(final int x, final int y, final int value) {
        pixels[y * width + x] = value;
    }

    /**
     * Takes interleaved R, G, B bytes, row after row; bytes past the first image are ignored.
     */
    public void setData(final byte[] data) {
        // An incomplete trailing triple is dropped, and missing pixels stay black.
        final int count = Math.min(data.length / 3, pixels.length);
        for (int i = 0, p = 0; i < count; i++, p += 3) {
            // Bytes FF 80 00 give 0xFF8000. The top byte stays 0, which TYPE_INT_RGB ignores.
            pixels[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
        }
    }
}
