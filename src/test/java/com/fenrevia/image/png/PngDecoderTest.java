/*
 * Compares PngDecoder with ImageIO's own PNG reader on palette, 2-bit gray and interlaced images,
 * and checks hand-built 16-bit gray against known samples. png writes an image with ImageIO, paint
 * fills its bands with a varying pattern, and palette builds colour tables. assertDecodesAsImageIO
 * then requires the same size and the same getRGB at every pixel. gray16 and chunk assemble a PNG
 * by hand so that each row uses a chosen filter.
 */
package com.fenrevia.image.png;

import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PngDecoderTest {

    /** writes the image with ImageIO's PNG writer, interlaced (Adam7) if asked */
    private static byte[] png(final BufferedImage img, final boolean interlaced) throws Exception {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT turns on Adam7 interlacing, while MODE_DISABLED writes the rows in order.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
        return bos.toByteArray();
    }

    /** fills every band with a pattern on which the writer picks varied filters for its rows */
    private static BufferedImage paint(final BufferedImage img, final int levels) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                for (int b = 0; b < img.getRaster().getNumBands(); b++) {
                    // Samples are taken modulo levels, which must not exceed the band's range or
                    // the palette size: 40 for the 8-bit palette, 4 for 2-bit pixels.
                    img.getRaster().setSample(x, y, b, (x * 31 + y * 17) * (b + 1) % levels);
                }
            }
        }
        return img;
    }

    private static void assertDecodesAsImageIO(final byte[] png) throws Exception {
        // ImageIO's reader supplies the expected pixels, so the test checks agreement rather than
        // fixed values.
        final BufferedImage expected = ImageIO.read(new ByteArrayInputStream(png));
        final BufferedImage actual = new PngDecoder().read(png);
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }

    /** a palette of up to 40 colours for pixels of the given size */
    private static IndexColorModel palette(final int bits) {
        final byte[] r = new byte[40];
        final byte[] g = new byte[40];
        final byte[] b = new byte[40];
        for (int i = 0; i < 40; i++) {
            r[i] = (byte) (i * 6);
            g[i] = (byte) (255 - i * 5);
            b[i] = (byte) (i * 37);
        }
        // The colour count is capped by the pixel size: palette(2) holds 4 entries, palette(8) all
        // 40.
        return new IndexColorModel(bits, Math.min(40, 1 << bits), r, g, b);
    }

    @Test
    void decodesPaletteImages() throws Exception {
        // ImageIO filters palette rows (Sub, Paeth), at 8 bits and below
        assertDecodesAsImageIO(png(paint(new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_INDEXED, palette(8)), 40), false));
        // 30 two-bit pixels take 60 bits, so each row ends 4 bits into its eighth byte.
        assertDecodesAsImageIO(png(paint(new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_BINARY, palette(2)), 4), false));
    }

    @Test
    void decodesTwoBitGray() throws Exception {
        final byte[] ramp = {0, 85, (byte) 170, (byte) 255};
        // A gray ramp in equal steps of 85; a row of 21 pixels at 2 bits is 42 bits, which leaves
        // 6 unused bits in its sixth byte.
        final IndexColorModel cm = new IndexColorModel(2, 4, ramp, ramp, ramp);
        assertDecodesAsImageIO(png(paint(new BufferedImage(21, 9, BufferedImage.TYPE_BYTE_BINARY, cm), 4), false));
    }

    @Test
    void decodesInterlacedImages() throws Exception {
        // 12 leaves 4 over a multiple of 8; at 3x5 some passes are empty
        assertDecodesAsImageIO(png(paint(new BufferedImage(12, 16, BufferedImage.TYPE_3BYTE_BGR), 256), true));
        // At width 3 the second Adam7 pass, whose columns start at 4, has no pixels.
        assertDecodesAsImageIO(png(paint(new BufferedImage(3, 5, BufferedImage.TYPE_3BYTE_BGR), 256), true));
        // filtered rows, whose first row in each pass is filtered against zeros; 12 rows leave 4 over 8
        assertDecodesAsImageIO(png(paint(new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_INDEXED, palette(8)), 40), true));
    }

    private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) {
        final CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length.
        crc.update(type.getBytes());
        crc.update(data);
        // Length and CRC are 4-byte big-endian values placed around the type and data.
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes());
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** a 16-bit gray PNG whose rows take the Sub, Up, Average and Paeth filters in turn (step two bytes) */
    private static byte[] gray16(final int[] samples, final int w, final int h) throws Exception {
        final ByteArrayOutputStream rows = new ByteArrayOutputStream();
        byte[] prev = new byte[w * 2];
        for (int y = 0; y < h; y++) {
            final byte[] cur = new byte[w * 2];
            for (int x = 0; x < w; x++) {
                cur[2 * x] = (byte) (samples[y * w + x] >> 8);
                cur[2 * x + 1] = (byte) samples[y * w + x];
            }
            // Rows cycle through Sub, Up, Average and Paeth (filter types 1 to 4), so no row is
            // left unfiltered.
            final int filter = 1 + y % 4;
            rows.write(filter);
            for (int i = 0; i < cur.length; i++) {
                // A pixel is two bytes, so left and upper-left lie 2 bytes back and are 0 for the
                // first pixel; prev is all zeros on row 0.
                final int left = i < 2 ? 0 : cur[i - 2] & 0xff;
                final int up = prev[i] & 0xff;
                final int upLeft = i < 2 ? 0 : prev[i - 2] & 0xff;
                final int p = left + up - upLeft;
                // On ties Paeth prefers left, then up, then upper-left.
                final int paeth = Math.abs(p - left) <= Math.abs(p - up) && Math.abs(p - left) <= Math.abs(p - upLeft) ? left
                        : Math.abs(p - up) <= Math.abs(p - upLeft) ? up : upLeft;
                final int[] predictors = {0, left, up, (left + up) >> 1, paeth};
                // write keeps only the low 8 bits, so the difference wraps modulo 256 as the
                // filters require.
                rows.write(cur[i] - predictors[filter]);
            }
            prev = cur;
        }
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib data, the form that IDAT holds.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(rows.toByteArray());
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR is 13 bytes: width, height, bit depth 16, then zeros for gray colour type,
        // compression, filter method and no interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 16).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    @Test
    void unfiltersBothBytesOfSixteenBitGray() throws Exception {
        final int[] samples = new int[16 * 16];
        for (int i = 0; i < samples.length; i++) {
            // Mixes index and row into the value so that both bytes of a sample vary across the
            // image.
            samples[i] = (i * 4099 + (i / 16) * 1711 * (i % 3)) & 0xffff;
        }
        final BufferedImage img = new PngDecoder().read(gray16(samples, 16, 16));

        assertEquals(BufferedImage.TYPE_USHORT_GRAY, img.getType());
        assertArrayEquals(samples, img.getRaster().getPixels(0, 0, 16, 16, (int[]) null));
    }

    @Test
    void decodesSixteenBitGrayWithAlphaFromTheHighBytes() throws Exception {
        final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
        final BufferedImage src = new BufferedImage(cm, cm.createCompatibleWritableRaster(11, 6), false, null);
        for (int i = 0; i < 66; i++) {
            // Gray grows by 991 per pixel, and alpha alternates between 0xffff and 0x80ff.
            src.getRaster().setPixel(i % 11, i / 11, new int[]{i * 991, i % 2 == 0 ? 0xffff : 0x80ff});
        }
        for (final boolean interlaced : new boolean[]{false, true}) {
            final BufferedImage img = new PngDecoder().read(png(src, interlaced));
            for (int i = 0; i < 66; i++) {
                // Expected colours take the high byte of each 16-bit value, so 0x80ff gives alpha
                // 0x80, not a rounded 0x81; i * 991 stays below 65536 for i up to 65.
                final int gray = (i * 991) >> 8;
                final int alpha = i % 2 == 0 ? 0xff : 0x80;
                assertEquals(alpha << 24 | gray << 16 | gray << 8 | gray, img.getRGB(i % 11, i / 11), "pixel " + i);
            }
        }
    }
}
