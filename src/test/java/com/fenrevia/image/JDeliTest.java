/*
 * Checks that JDeli picks a decoder from a file's content alone, and that PngDecoder reads an RGB
 * PNG. Test images are one-row BufferedImages encoded in memory by the first ImageIO writer for
 * each format, several images making one multi-page file. Each result is written to a temp file
 * without an extension and read back through JDeli. PSD and SGI inputs are assembled byte by byte
 * with ByteBuffer, and a BMP is expected to be refused with an IOException.
 */
package com.fenrevia.image;

import com.fenrevia.image.jpeglossless.JpegLosslessDecoderTest;
import com.fenrevia.image.png.PngDecoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JDeliTest {

    /**
     * Width equals the number of ARGB values given and height is 1; for TYPE_INT_RGB the alpha
     * byte of each value is dropped, so getRGB later reports it as 0xFF.
     */
    private static BufferedImage image(final int type, final int... argb) {
        final BufferedImage img = new BufferedImage(argb.length, 1, type);
        img.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
        return img;
    }

    /** Writes the images with the first ImageIO writer of the format, as a sequence if more than one. */
    private static byte[] encode(final String format, final BufferedImage... images) throws IOException {
        // next() throws NoSuchElementException when no writer for the format is registered, so the
        // jpeg2000 case needs a JPEG 2000 ImageIO plugin on the test class path.
        final ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            if (images.length == 1) {
                writer.write(images[0]);
            } else {
                // Null stream metadata lets the writer use its defaults; in this file only the
                // TIFF case passes several images, each becoming its own page.
                writer.prepareWriteSequence(null);
                for (final BufferedImage img : images) {
                    writer.writeToSequence(new IIOImage(img, null, null), null);
                }
                writer.endWriteSequence();
            }
        }
        return bytes.toByteArray();
    }

    /** Writes the bytes to a file without an extension and reads it back with JDeli. */
    private static BufferedImage read(final Path dir, final byte[] data) throws Exception {
        // The empty suffix leaves the file without an extension, so JDeli cannot choose a decoder
        // by name and must detect the format from the bytes.
        final File file = Files.createTempFile(dir, "image", "").toFile();
        Files.write(file.toPath(), data);
        return JDeli.read(file);
    }

    @Test
    void pngDecoderReadsRgb() throws Exception {
        final byte[] png = encode("png", image(BufferedImage.TYPE_INT_RGB, 0xFF0000, 0x00FF00, 0x0A141E));
        final BufferedImage img = new PngDecoder().read(png);

        assertEquals(3, img.getWidth());
        // getRGB returns ARGB, so the opaque source pixels come back with 0xFF in the alpha byte.
        assertEquals(0xFFFF0000, img.getRGB(0, 0));
        assertEquals(0xFF00FF00, img.getRGB(1, 0));
        assertEquals(0xFF0A141E, img.getRGB(2, 0));
    }

    @Test
    void readsEachFormatByContent(@TempDir final Path dir) throws Exception {
        final BufferedImage red = image(BufferedImage.TYPE_INT_RGB, 0xFF0000, 0xFF0000);
        final BufferedImage gray = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setPixels(0, 0, 2, 1, new int[]{0x40, 0xC0});

        assertEquals(0xFFFF0000, read(dir, encode("png", red)).getRGB(1, 0));
        // JPEG is lossy, so the red channel of the second pixel only has to be within 2 of 0xFE;
        // the shift binds before the mask, picking bits 16 to 23.
        assertEquals(0xFE, read(dir, encode("jpeg", red)).getRGB(1, 0) >> 16 & 0xFF, 2);
        // The TIFF holds two pages, red then gray, so reading red back shows that JDeli returns
        // the first page.
        assertEquals(0xFFFF0000, read(dir, encode("tiff", red, gray)).getRGB(1, 0));
        // JPEG 2000 and lossless JPEG are checked on the raw gray sample, 0xC0 at x = 1, rather
        // than through getRGB.
        assertEquals(0xC0, read(dir, encode("jpeg2000", gray)).getRaster().getSample(1, 0, 0));
        assertEquals(0xC0, read(dir, JpegLosslessDecoderTest.encode(new int[][]{{0x40, 0xC0}}, 2, 1, 8)).getRaster().getSample(1, 0, 0));

        // 1x1 gray; three spare bytes, as the reader looks 4 bytes into an empty layer section
        final byte[] psd = ByteBuffer.allocate(44).put("8BPS".getBytes()).putShort((short) 1).put(new byte[6]).putShort((short) 1)
                .putInt(1).putInt(1).putShort((short) 8).putShort((short) 1).put(new byte[14]).put((byte) 66).array();
        // The header fields take 4+2+6+2+4+4+2+2 = 26 bytes, and the 14 zero bytes bring the
        // offset to 40, where the single sample 66 sits; the 3 spare bytes make 44.
        assertEquals(66, read(dir, psd).getRaster().getSample(0, 0, 0));
        // The one sample goes at offset 512, after a header of that size whose unwritten bytes
        // stay zero.
        final byte[] sgi = ByteBuffer.allocate(513).putShort((short) 0x01DA).put((byte) 0).put((byte) 1).putShort((short) 2)
                .putShort((short) 1).putShort((short) 1).putShort((short) 1).position(512).put((byte) 77).array();
        assertEquals(77, read(dir, sgi).getRaster().getSample(0, 0, 0));

        // BMP content must be refused by JDeli with an IOException rather than decoded.
        assertThrows(IOException.class, () -> read(dir, encode("bmp", red)));
    }
}
