package com.fenrevia.image.psd;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PsdDecoderTest {

    /** Version 1 header, empty colour data, resources and layers, then the composite. */
    private static byte[] psd(final int channels, final int w, final int h, final int mode, final int compression, final byte[] image) {
        // Header is 40 bytes, all big-endian: signature, version, 6 reserved bytes, channels,
        // height before width, depth at offsets 22-23, mode, three zero section lengths, then the
        // compression word.
        return ByteBuffer.allocate(40 + image.length).put("8BPS".getBytes()).putShort((short) 1).put(new byte[6])
                .putShort((short) channels).putInt(h).putInt(w).putShort((short) 8).putShort((short) mode)
                .putInt(0).putInt(0).putInt(0).putShort((short) compression).put(image).array();
    }

    private static int[] argb(final BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    void readsRawRgb() throws Exception {
        // planar: all red samples, then green, then blue
        final BufferedImage img = new PsdDecoder().read(psd(3, 2, 1, 3, 0, new byte[]{(byte) 255, 1, 0, 2, 0, 3}));

        assertEquals(BufferedImage.TYPE_INT_ARGB, img.getType());
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF010203}, argb(img));
    }

    @Test
    void readsRleGray() throws Exception {
        // row byte counts 2 and 5, then a run of four 10s and a literal 1, 2, 3, 4
        final byte[] rle = {0, 2, 0, 5, (byte) -3, 10, 3, 1, 2, 3, 4};
        // Mode 1 is gray and compression 1 is RLE, which begins with one 2-byte count per row of
        // each channel.
        final BufferedImage img = new PsdDecoder().read(psd(1, 4, 2, 1, 1, rle));

        assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
        assertArrayEquals(new int[]{10, 10, 10, 10, 1, 2, 3, 4}, img.getRaster().getPixels(0, 0, 4, 2, (int[]) null));
    }

    @Test
    void readsCmykStoredInverted() throws Exception {
        // PSD stores 255 for no ink: full cyan, no ink, full black
        final byte[] cmyk = {0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
                (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0};
        // Planes are C 0,255,255, then M and Y all 255, then K 255,255,0. So only pixel 0 has cyan
        // and only pixel 2 has black.
        assertArrayEquals(new int[]{0xFF00FFFF, 0xFFFFFFFF, 0xFF000000}, argb(new PsdDecoder().read(psd(4, 3, 1, 4, 0, cmyk))));

        // a fifth channel is alpha: full magenta at half opacity
        final byte[] cmyka = {(byte) 255, 0, (byte) 255, (byte) 255, (byte) 128};
        // Alpha is not stored inverted: 128 comes out as 0x80.
        assertArrayEquals(new int[]{0x80FF00FF}, argb(new PsdDecoder().read(psd(5, 1, 1, 4, 0, cmyka))));
    }

    @Test
    void skipsTheExtraChannelsOfRgbAndCmyk() throws Exception {
        // three colour planes of a 2x1 image, then alpha and two spot planes; CMYK then alpha and a spot plane
        final byte[] rgb = {(byte) 255, 1, 0, 2, 0, 3, 9, 9, 7, 7, 5, 5};
        // Every expected pixel is opaque, so with six channels the fourth plane is not used as
        // alpha, unlike the five-channel CMYK case.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF010203}, argb(new PsdDecoder().read(psd(6, 2, 1, 3, 0, rgb))));
        final byte[] cmyk = {0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 9, 9, 7, 7};
        assertArrayEquals(new int[]{0xFF00FFFF, 0xFFFFFFFF}, argb(new PsdDecoder().read(psd(6, 2, 1, 4, 0, cmyk))));
    }

    @Test
    void keepsTheHighByteOfSixteenBitSamples() throws Exception {
        // big-endian planes: red FF12 0134, green 0056 0278, blue 809A 03BC; RLE rows of one literal run each
        final byte[] planes = {(byte) 0xFF, 0x12, 1, 0x34, 0, 0x56, 2, 0x78, (byte) 0x80, (byte) 0x9A, 3, (byte) 0xBC};
        // Each row count is 5: one header byte plus four bytes for two 16-bit samples. Three
        // counts and three rows make 21 bytes.
        final ByteBuffer rle = ByteBuffer.allocate(21).putShort((short) 5).putShort((short) 5).putShort((short) 5);
        for (int c = 0; c < 3; c++) {
            rle.put((byte) 3).put(planes, 4 * c, 4);
        }
        for (final byte[] image : new byte[][]{psd(3, 2, 1, 3, 0, planes), psd(3, 2, 1, 3, 1, rle.array())}) {
            // Depth is the big-endian short at offsets 22-23, so byte 23 alone holds the 16.
            image[23] = 16; // bits per channel
            // Only the high bytes survive: red FF,01, green 00,02, blue 80,03.
            assertArrayEquals(new int[]{0xFFFF0080, 0xFF010203}, argb(new PsdDecoder().read(image)));
        }
    }

    @Test
    void readsGrayWithAnExtraChannel() throws Exception {
        // a gray plane then an alpha plane, raw and RLE (each row one literal run)
        final int w = 13, h = 10;
        final int[] gray = new int[w * h];
        final byte[] planes = new byte[2 * w * h];
        for (int i = 0; i < w * h; i++) {
            gray[i] = i * 7 & 0xff;
            planes[i] = (byte) gray[i];
            // The check reads back exactly w*h samples, so the decoded raster has one band and the
            // second plane is dropped.
            planes[w * h + i] = (byte) (255 - i);
        }
        // Each row takes a 2-byte count, a header byte and w data bytes, so w + 3 bytes; its count
        // is w + 1.
        final ByteBuffer rle = ByteBuffer.allocate(2 * h * (w + 3));
        for (int r = 0; r < 2 * h; r++) {
            rle.putShort((short) (w + 1));
        }
        for (int r = 0; r < 2 * h; r++) {
            // Header w - 1 = 12 copies all 13 bytes. Rows run through the gray plane, then the
            // alpha plane.
            rle.put((byte) (w - 1)).put(planes, r * w, w);
        }

        for (final byte[] image : new byte[][]{psd(2, w, h, 1, 0, planes), psd(2, w, h, 1, 1, rle.array())}) {
            assertArrayEquals(gray, new PsdDecoder().read(image).getRaster().getPixels(0, 0, w, h, (int[]) null));
        }
    }
}
