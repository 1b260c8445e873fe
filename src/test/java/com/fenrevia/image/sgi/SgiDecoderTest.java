package com.fenrevia.image.sgi;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SgiDecoderTest {

    /** 512-byte header (8 bits per channel, no colormap) followed by the data. */
    private static byte[] sgi(final boolean rle, final int w, final int h, final int channels, final byte[] data) {
        // Magic 0x01DA, then the storage byte (1 for RLE), byte 3 for bytes per channel, dimension
        // 3, then x, y and z sizes as shorts. The rest stays zero and data starts at 512.
        final ByteBuffer buf = ByteBuffer.allocate(512 + data.length).putShort((short) 0x01DA).put((byte) (rle ? 1 : 0))
                .put((byte) 1).putShort((short) 3).putShort((short) w).putShort((short) h).putShort((short) channels);
        return buf.position(512).put(data).array();
    }

    private static int[] argb(final BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    void readsVerbatimRgb() throws Exception {
        // planar channels, bottom row first: red plane, green plane, blue plane of a 1x2 image
        final BufferedImage img = new SgiDecoder().read(sgi(false, 1, 2, 3, new byte[]{(byte) 255, 0, 0, 10, 0, 20}));

        assertEquals(BufferedImage.TYPE_INT_RGB, img.getType());
        // Output is top row first, so the bottom row, read first (255,0,0), ends up second.
        assertArrayEquals(new int[]{0xFF000A14, 0xFFFF0000}, argb(img));
    }

    @Test
    void keepsTheHighByteOfTwoByteSamples() throws Exception {
        // verbatim RGB row of two: red FF01 0A04, green 0002 1405, blue 0003 C806
        final byte[] verbatim = sgi(false, 2, 1, 3, new byte[]{(byte) 255, 1, 10, 4, 0, 2, 20, 5, 0, 3, (byte) 0xC8, 6});
        // RLE gray row of three: a run of two C812, a literal 0AFF, then the end, each a 2-byte sample
        final byte[] rle = sgi(true, 3, 1, 1, new byte[]{0, 0, 2, 8, 0, 0, 0, 10, 0, 2, (byte) 0xC8, 0x12, 0, (byte) 0x81, 10, (byte) 0xFF, 0, 0});
        // With two-byte samples the RLE row starts at 520, just past its 4-byte offset and length
        // entries. It spans 10 bytes of 16-bit counts and samples, where 0x81 marks a literal of
        // one.
        verbatim[3] = 2;
        rle[3] = 2;

        // Only the high bytes survive: red FF,0A, green 00,14, blue 00,C8.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0A14C8}, argb(new SgiDecoder().read(verbatim)));
        assertArrayEquals(new int[]{0xC8, 0xC8, 10}, new SgiDecoder().read(rle).getRaster().getPixels(0, 0, 3, 1, (int[]) null));
    }

    @Test
    void readsRleRgba() throws Exception {
        // one 3-pixel row per channel: offset table, length table, then the packets; the red row
        // is a run of three 200s, green a literal 1, 2, 3, blue a run of 0s, alpha a run of 128s
        final ByteBuffer tables = ByteBuffer.allocate(32);
        // Offsets are absolute: the 512-byte header plus 32 bytes of tables gives 544, and each
        // next row starts after the previous row's length.
        final int[] offsets = {544, 547, 552, 555};
        final int[] lengths = {3, 5, 3, 3};
        for (final int offset : offsets) {
            tables.putInt(offset);
        }
        for (final int length : lengths) {
            tables.putInt(length);
        }
        // Each row ends with a 0 count. A count with the high bit set, as in 0x83, is a literal of
        // three.
        final byte[] packets = {3, (byte) 200, 0, (byte) 0x83, 1, 2, 3, 0, 3, 0, 0, 3, (byte) 128, 0};
        final byte[] data = ByteBuffer.allocate(46).put(tables.array()).put(packets).array();

        final BufferedImage img = new SgiDecoder().read(sgi(true, 3, 1, 4, data));

        // Four channels give ARGB; alpha 128 shows as 0x80.
        assertEquals(BufferedImage.TYPE_INT_ARGB, img.getType());
        assertArrayEquals(new int[]{0x80C80100, 0x80C80200, 0x80C80300}, argb(img));
    }
}
