package com.fenrevia.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * Packed gray image (TYPE_BYTE_BINARY) of 1, 2 or 4 bits per pixel, 0 being black; 2 and 4 bits
 * get a gray ramp. Any other sample size is taken as 1 bit.
 */
public class ToolBinary extends Tooler {

    private final int bits;
    private final int height;

    public ToolBinary(final int width, final int height, final int bitsPerSample) {
        super(createImage(width, height, bitsPerSample == 2 || bitsPerSample == 4 ? bitsPerSample : 1));
        // This is read back from the colour model so bits matches the image actually made, for
        // example 1 when 8 was requested.
        this.bits = image.getColorModel().getPixelSize();
        this.height = height;
    }

    private static BufferedImage createImage(final int width, final int height, final int bits) {
        if (bits == 1) {
            return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        }
        final int n = 1 << bits;
        final byte[] ramp = new byte[n];
        for (int i = 0; i < n; i++) {
            // With 2 bits the ramp is 0, 85, 170, 255.
            ramp[i] = (byte) (i * 255 / (n - 1));
        }
        return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, n, ramp, ramp, ramp));
    }

    @Override
    public void set(final int x, final int y, final int value) {
        image.getRaster().setSample(x, y, 0, value);
    }

    /**
     * Takes samples packed least significant bits first and running on from row to row without
     * padding, as DICOM stores them; bits past the first image are ignored.
     */
    public void setData(final byte[] data) {
        final byte[] packed = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // Each packed row starts on a byte boundary, so width 10 at 2 bits takes 3 bytes per row.
        final int rowBytes = (width * bits + 7) / 8;
        final int mask = (1 << bits) - 1;
        final int count = (int) Math.min((long) data.length * 8 / bits, (long) width * height);
        for (int i = 0; i < count; i++) {
            final int bit = i * bits;
            // The source is read LSB first, so at 2 bits sample i sits at bit 2i counted from the
            // low end.
            final int value = data[bit >> 3] >> (bit & 7) & mask;
            final int x = i % width;
            final int xBit = x * bits;
            // The raster is MSB first, so the leftmost pixel of a byte takes its top bits. Using
            // |= relies on the new image's buffer starting at zero.
            packed[i / width * rowBytes + (xBit >> 3)] |= (byte) (value << (8 - bits - (xBit & 7)));
        }
    }
}
