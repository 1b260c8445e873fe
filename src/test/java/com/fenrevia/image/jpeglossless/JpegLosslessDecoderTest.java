/*
 * Builds lossless JPEG streams with a small encoder and checks JpegLosslessDecoder on 8-, 12- and
 * 16-bit gray and RGB. Further cases cover a stream with a restart interval followed by one
 * without, and a last code that is read after the end marker is already buffered. encode writes
 * SOI, one DHT table, SOF3, SOS and the entropy-coded differences, using toBits for fixed-width
 * bit strings. encode is public and is also used by DicomDecoderTest and JDeliTest.
 */
package com.fenrevia.image.jpeglossless;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class JpegLosslessDecoderTest {

    /**
     * Encodes samples (one array per component, row-major) as a lossless JPEG: SOF3, predictor 1
     * (left, or above in the first column), one Huffman table giving category n the 5-bit code n.
     */
    public static byte[] encode(final int[][] samples, final int w, final int h, final int precision) {
        final int nComp = samples.length;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DHT length 36 = 2 length bytes + 1 class/id byte + 16 counts + 17 values; the counts
        // declare 17 codes of length 5, so canonical assignment maps value n to code n.
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xC4, 0, 36, 0, 0, 0, 0, 0, 17});
        out.writeBytes(new byte[11]);
        for (int i = 0; i <= 16; i++) {
            out.write(i);
        }
        // SOF3 holds a length of 8 + 3 per component, the precision and big-endian height and
        // width; each component gets id c, 1x1 sampling and table 0.
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xC3, 0, (byte) (8 + 3 * nComp), (byte) precision,
                (byte) (h >> 8), (byte) h, (byte) (w >> 8), (byte) w, (byte) nComp});
        for (int c = 1; c <= nComp; c++) {
            out.writeBytes(new byte[]{(byte) c, 0x11, 0});
        }
        // SOS puts every component on Huffman table 0.
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xDA, 0, (byte) (6 + 2 * nComp), (byte) nComp});
        for (int c = 1; c <= nComp; c++) {
            out.writeBytes(new byte[]{(byte) c, 0});
        }
        // Predictor selection 1, end 0 and point transform 0.
        out.writeBytes(new byte[]{1, 0, 0});

        final StringBuilder bits = new StringBuilder();
        for (int i = 0; i < w * h; i++) {
            for (final int[] s : samples) {
                // The first sample is predicted from half the range, 128 at 8 bits. Other
                // first-row samples use their left neighbour, and first-column ones the sample
                // above, since i % w is 0 there.
                final int pred = i == 0 ? 1 << (precision - 1) : s[i % w > 0 ? i - 1 : i - w];
                final int diff = s[i] - pred;
                // The category is the bit length of |diff|, so 58 needs 6 bits. A negative
                // difference is sent as diff - 1 in cat bits: -3 becomes 00 after the 5-bit code
                // 00010. Category 16 sends no extra bits, hence cat & 15.
                final int cat = 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
                bits.append(toBits(cat, 5)).append(toBits(diff < 0 ? diff - 1 : diff, cat & 15));
            }
        }
        // Pads the last byte with 1 bits.
        while (bits.length() % 8 != 0) {
            bits.append('1');
        }
        for (int i = 0; i < bits.length(); i += 8) {
            final int b = Integer.parseInt(bits.substring(i, i + 8), 2);
            out.write(b);
            // A data byte of 0xFF is followed by a stuffed 0 so that the decoder does not take it
            // for a marker.
            if (b == 0xFF) {
                out.write(0);
            }
        }
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xD9});
        return out.toByteArray();
    }

    private static String toBits(final int value, final int n) {
        // Setting bit n before toBinaryString keeps the leading zeros, and substring(1) drops that
        // bit again: toBits(3, 5) gives 100011 and then 00011. With n = 0 the result is empty.
        return Integer.toBinaryString(value & ((1 << n) - 1) | 1 << n).substring(1);
    }

    @Test
    void readsGray8() throws Exception {
        final int[] gray = {0, 255, 17, 128, 90, 91, 3, 200, 255, 0, 64, 64};
        // 4x3 gray at 8 bits must decode to TYPE_BYTE_GRAY with every sample exact.
        final BufferedImage img = new JpegLosslessDecoder().read(encode(new int[][]{gray}, 4, 3, 8));

        assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
        assertArrayEquals(gray, img.getRaster().getPixels(0, 0, 4, 3, (int[]) null));
    }

    @Test
    void scalesTwelveBitAndKeepsSixteenBit() throws Exception {
        final int[] gray = {0, 4095, 1000, 2048, 7, 3000};
        final BufferedImage img12 = new JpegLosslessDecoder().read(encode(new int[][]{gray}, 3, 2, 12));
        final BufferedImage img16 = new JpegLosslessDecoder().read(encode(new int[][]{gray}, 3, 2, 16));

        assertEquals(BufferedImage.TYPE_USHORT_GRAY, img12.getType());
        // 12-bit samples are shifted left by 4 into the 16-bit raster, so 4095 becomes 65520;
        // 16-bit samples are kept as they are.
        assertEquals(4095 << 4, img12.getRaster().getSample(1, 0, 0));
        assertEquals(3000 << 4, img12.getRaster().getSample(2, 1, 0));
        assertArrayEquals(gray, img16.getRaster().getPixels(0, 0, 3, 2, (int[]) null));
    }

    @Test
    void readsRgb() throws Exception {
        final int[][] rgb = {{255, 0, 10, 20}, {0, 255, 10, 40}, {0, 0, 200, 60}};
        final BufferedImage img = new JpegLosslessDecoder().read(encode(rgb, 2, 2, 8));

        assertEquals(BufferedImage.TYPE_INT_RGB, img.getType());
        assertEquals(0xFF0000, img.getRGB(0, 0) & 0xFFFFFF);
        // getRGB(0, 1) is the third pixel, 10,10,200, which is 0x0A0AC8.
        assertEquals(0x0A0AC8, img.getRGB(0, 1) & 0xFFFFFF);
    }

    @Test
    void forgetsTheRestartIntervalOfThePreviousImage() throws Exception {
        // the first image has a restart interval of 4 (its pixel count), the second has none
        final byte[] plain = encode(new int[][]{{1, 2, 3, 4}}, 2, 2, 8);
        final ByteArrayOutputStream withDri = new ByteArrayOutputStream();
        // The DRI segment (length 4, interval 4) goes straight after the 2-byte SOI.
        withDri.write(plain, 0, 2);
        withDri.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xDD, 0, 4, 0, 4});
        withDri.write(plain, 2, plain.length - 2);
        final int[] gray = {10, 20, 30, 40, 50, 60, 70, 80, 90};
        final JpegLosslessDecoder decoder = new JpegLosslessDecoder();

        // The same decoder reads both images; if the interval of 4 carried over, it would expect a
        // restart marker after the fourth of the second image's nine pixels.
        assertArrayEquals(new int[]{1, 2, 3, 4}, decoder.read(withDri.toByteArray()).getRaster().getPixels(0, 0, 2, 2, (int[]) null));
        assertArrayEquals(gray, decoder.read(encode(new int[][]{gray}, 3, 3, 8)).getRaster().getPixels(0, 0, 3, 3, (int[]) null));
    }

    @Test
    void keepsTheHighEightBitsOfTwelveAndSixteenBitRgb() throws Exception {
        final int[][] rgb16 = {{0xFF12, 0xC099}, {0x00FF, 0x1480}, {0x80C0, 0xC801}};
        final int[][] rgb12 = {{0xFF1, 0xC09}, {0x00F, 0x148}, {0x80C, 0xC80}};
        for (final BufferedImage img : new BufferedImage[]{new JpegLosslessDecoder().read(encode(rgb16, 2, 1, 16)),
                new JpegLosslessDecoder().read(encode(rgb12, 2, 1, 12))}) {
            // Only the high 8 bits of each component reach the RGB pixel. 0xFF12, 0x00FF, 0x80C0
            // and the 12-bit 0xFF1, 0x00F, 0x80C both give 0xFF0080, with alpha 0xFF from getRGB.
            assertArrayEquals(new int[]{0xFFFF0080, 0xFFC014C8}, img.getRGB(0, 0, 2, 1, null, 0, 2));
        }
    }

    @Test
    void decodesTheLastPixelWithTheEndMarkerBuffered() throws Exception {
        // 5 + 6 bits for the first sample and 5 for the second fill two bytes, so the marker is read before the last code
        final int[] gray = {70, 70};
        // 70 - 128 = -58 needs category 6, so 5 + 6 bits, and the zero difference then costs its
        // 5-bit code: 16 bits in all, with no padding before the marker.
        final BufferedImage img = new JpegLosslessDecoder().read(encode(new int[][]{gray}, 2, 1, 8));

        assertArrayEquals(gray, img.getRaster().getPixels(0, 0, 2, 1, (int[]) null));
    }
}
