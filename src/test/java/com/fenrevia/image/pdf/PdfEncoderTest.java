/*
 * Checks PdfEncoder on a BufferedImage with alpha and on files: a three-page TIFF and a PNG.
 * readChecked checks the header, startxref and every xref entry against the object offsets, and
 * returns the file as text. images then pulls each image XObject stream out of that text and
 * inflates it, so that pixel bytes can be compared. Offsets in the text equal byte offsets because
 * ISO-8859-1 maps every byte to one char.
 */
package com.fenrevia.image.pdf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PdfEncoderTest {

    /**
     * Reads the PDF as text, checking that startxref points at the xref table and every 20-byte
     * xref entry at its own object.
     */
    private static String readChecked(final File pdf) throws IOException {
        final String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.6\n"));
        // The offset lies between "startxref\n", 10 characters long, and the last "\n%%EOF".
        final int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref\n") + 10, text.lastIndexOf("\n%%EOF")));
        assertTrue(text.startsWith("xref", xref));
        // entries of 20 bytes, each ending in space and line feed
        assertTrue(text.startsWith("0000000000 65535 f \n", text.indexOf('\n', xref + 5) + 1));
        // In-use entries are matched in order and taken to number objects 1, 2, 3 and so on, so
        // the objects must be numbered without gaps.
        final Matcher entry = Pattern.compile("(\\d{10}) 00000 n \n").matcher(text.substring(xref));
        int obj = 0;
        while (entry.find()) {
            obj++;
            assertTrue(text.startsWith(obj + " 0 obj", Integer.parseInt(entry.group(1))), "xref entry of object " + obj);
        }
        // /Size also counts object 0, hence obj + 1; the root is expected to be object 1.
        assertTrue(text.contains("/Size " + (obj + 1) + "/Root 1 0 R"));
        return text;
    }

    /** The inflated streams of the image XObjects (images and masks), in file order. */
    private static List<byte[]> images(final String text) throws IOException {
        final List<byte[]> streams = new ArrayList<>();
        // '.' does not match line feeds, so each image dictionary, /Length included, must sit on
        // one line ending in >> just before the stream.
        final Matcher m = Pattern.compile("/Subtype /Image .*?/Length (\\d+) .*?>>\nstream\n").matcher(text);
        while (m.find()) {
            // The length counts bytes, which ISO-8859-1 turns back unchanged; InflaterInputStream
            // expects zlib data, as in Flate-compressed streams.
            final byte[] raw = text.substring(m.end(), m.end() + Integer.parseInt(m.group(1))).getBytes(StandardCharsets.ISO_8859_1);
            streams.add(new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes());
        }
        return streams;
    }

    private static BufferedImage filled(final int w, final int h, final int type, final Color color) {
        final BufferedImage img = new BufferedImage(w, h, type);
        final Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    @Test
    void writesImageWithAlpha(@TempDir final Path dir) throws Exception {
        final BufferedImage img = filled(3, 2, BufferedImage.TYPE_INT_ARGB, Color.RED);
        // Makes the last pixel half-transparent blue; TYPE_INT_ARGB keeps colour and alpha apart,
        // so its RGB stays 0,0,255.
        img.setRGB(2, 1, 0x800000FF);
        final File pdf = dir.resolve("argb.pdf").toFile();

        new PdfEncoder().write(img, pdf);

        final String text = readChecked(pdf);
        assertTrue(text.contains("/MediaBox [0 0 3 2]"));
        assertTrue(text.contains("/Count 1"));
        final List<byte[]> streams = images(text);
        // One stream for the colour image and one for its alpha mask.
        assertEquals(2, streams.size());
        final byte[] rgb = streams.get(0);
        // 3 x 2 pixels at 3 bytes each give 18 bytes; the first pixel is red and the last blue.
        assertEquals(18, rgb.length);
        assertArrayEquals(new byte[]{(byte) 255, 0, 0}, Arrays.copyOfRange(rgb, 0, 3));
        assertArrayEquals(new byte[]{0, 0, (byte) 255}, Arrays.copyOfRange(rgb, 15, 18));
        // The mask has one byte per pixel: five opaque 0xFF and then 0x80 for the last pixel.
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, (byte) 0x80}, streams.get(1));
    }

    @Test
    void writesOnePagePerTiffFrame(@TempDir final Path dir) throws Exception {
        final Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        final int[][] sizes = {{4, 3}, {5, 2}, {2, 6}};
        final File tiff = dir.resolve("pages.tif").toFile();
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 3; i++) {
                writer.writeToSequence(new IIOImage(filled(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB, colors[i]), null, null), null);
            }
            writer.endWriteSequence();
        }
        final File pdf = dir.resolve("pages.pdf").toFile();

        new PdfEncoder().write(tiff, pdf);

        final String text = readChecked(pdf);
        // Page objects 3, 7 and 11 are four numbers apart, one page per TIFF frame in frame order.
        assertTrue(text.contains("/Kids [ 3 0 R 7 0 R 11 0 R ] /Count 3"));
        final List<byte[]> streams = images(text);
        // The test takes streams.get(i) as page i's image, since the TYPE_INT_RGB frames bring no
        // masks; the first three bytes must be the frame's fill colour.
        for (int i = 0; i < 3; i++) {
            assertTrue(text.contains("/MediaBox [0 0 " + sizes[i][0] + ' ' + sizes[i][1] + ']'));
            final int rgb = colors[i].getRGB();
            assertArrayEquals(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, Arrays.copyOf(streams.get(i), 3));
        }

        // any other image file goes through JDeli and gives one page
        final File png = dir.resolve("one.png").toFile();
        ImageIO.write(filled(2, 2, BufferedImage.TYPE_INT_RGB, Color.GREEN), "png", png);
        new PdfEncoder().write(png, pdf);
        assertTrue(readChecked(pdf).contains("/Count 1"));
    }
}
