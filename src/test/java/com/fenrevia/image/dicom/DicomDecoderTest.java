/*
 * Builds minimal DICOM files in memory and checks DicomDecoder on uncompressed gray, RGB and 1-bit
 * pixel data and on encapsulated JPEG, lossless JPEG and JPEG 2000 frames. start writes the
 * preamble, magic and transfer syntax. element appends a tag, an optional VR and a little-endian
 * length. dicom and encapsulated then add the image elements or the fragment sequence. Frames are
 * read from byte arrays or files by an index that starts at 1, and a damaged magic must give an
 * IOException.
 */
package com.fenrevia.image.dicom;

import com.fenrevia.image.jpeglossless.JpegLosslessDecoderTest;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DicomDecoderTest {

    /**
     * Transfer syntax UIDs written by start; dicom picks one by its explicit flag, and every later
     * element must then be written in the matching VR form.
     */
    private static final String EXPLICIT = "1.2.840.10008.1.2.1";
    private static final String IMPLICIT = "1.2.840.10008.1.2";

    /** Writes one element: explicit VR when vr is given, implicit otherwise. */
    private static void element(final ByteArrayOutputStream out, final int tag, final String vr, final int length) {
        // The tag is 0xGGGGEEEE, and group and element are each written little-endian, so
        // 0xFFFEE000 becomes FE FF 00 E0.
        out.writeBytes(new byte[]{(byte) (tag >> 16), (byte) (tag >> 24), (byte) tag, (byte) (tag >> 8)});
        if (vr != null) {
            out.writeBytes(vr.getBytes(StandardCharsets.US_ASCII));
        }
        // Implicit VR and explicit OB/OW take a 4-byte length, the explicit forms after two
        // reserved zero bytes. Other explicit VRs take 2 bytes, so their values must stay under
        // 65536 bytes. A length of -1 becomes FF FF FF FF, the undefined length that encapsulated
        // uses for its pixel data.
        if (vr == null || vr.equals("OB") || vr.equals("OW")) {
            if (vr != null) {
                out.writeBytes(new byte[2]);
            }
            out.writeBytes(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
        } else {
            out.writeBytes(new byte[]{(byte) length, (byte) (length >> 8)});
        }
    }

    private static void element(final ByteArrayOutputStream out, final int tag, final String vr, final byte[] value) {
        element(out, tag, vr, value.length);
        out.writeBytes(value);
    }

    /** Preamble, magic and transfer syntax (NUL padded, as UIDs are). */
    private static ByteArrayOutputStream start(final String syntax) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 128 zero bytes of preamble, so the magic sits at offsets 128 to 131.
        out.writeBytes(new byte[128]);
        out.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
        // The transfer syntax is always written in explicit VR, even when the rest of the data set
        // is implicit.
        element(out, Tags.TransferSyntaxUID, "UI", (syntax + "\0").getBytes(StandardCharsets.US_ASCII));
        return out;
    }

    /** Uncompressed image in explicit or implicit VR little endian. */
    private static byte[] dicom(final boolean explicit, final String photometric, final int rows, final int columns,
                                final int bitsAllocated, final byte[] pixels) {
        final ByteArrayOutputStream out = start(explicit ? EXPLICIT : IMPLICIT);
        // Photometric values come with a trailing space, for example "RGB " at 4 bytes, which
        // keeps element lengths even.
        element(out, Tags.PhotometricInterpretation, explicit ? "CS" : null, photometric.getBytes(StandardCharsets.US_ASCII));
        // Rows, columns and bits allocated are 2-byte little-endian values with the high byte
        // fixed at 0, so each must be below 256.
        element(out, Tags.Rows, explicit ? "US" : null, new byte[]{(byte) rows, 0});
        element(out, Tags.Columns, explicit ? "US" : null, new byte[]{(byte) columns, 0});
        element(out, Tags.BitsAllocated, explicit ? "US" : null, new byte[]{(byte) bitsAllocated, 0});
        element(out, Tags.PixelData, explicit ? "OW" : null, pixels);
        return out.toByteArray();
    }

    /** Encapsulated pixel data: empty offset table, one fragment per frame, then the delimiter. */
    private static byte[] encapsulated(final String syntax, final byte[]... frames) {
        final ByteArrayOutputStream out = start(syntax);
        // Pixel data of undefined length, then an empty item serving as the basic offset table;
        // items and the delimiter are written in the implicit form because they carry no VR.
        element(out, Tags.PixelData, "OB", -1);
        element(out, 0xFFFEE000, null, 0);
        for (final byte[] frame : frames) {
            element(out, 0xFFFEE000, null, frame);
        }
        element(out, Tags.EndOfSequence, null, 0);
        return out.toByteArray();
    }

    /**
     * A null param gives the writer's defaults; readsLosslessAndJpeg2000Frames passes one for
     * lossless, code-stream-only JPEG 2000.
     */
    private static byte[] encode(final BufferedImage img, final String format, final J2KImageWriteParam param) throws IOException {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        return bytes.toByteArray();
    }

    private static BufferedImage gray(final int w, final int h, final int... samples) {
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setPixels(0, 0, w, h, samples);
        return img;
    }

    @Test
    void readsExplicitVrGray8() throws Exception {
        // Six bytes fill 2 rows of 3 columns, and getPixels reads them row by row, so the samples
        // come back in the order written.
        final BufferedImage img = new DicomDecoder().read(dicom(true, "MONOCHROME2 ", 2, 3, 8, new byte[]{0, 50, 100, (byte) 150, (byte) 200, (byte) 255}));

        assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
        assertArrayEquals(new int[]{0, 50, 100, 150, 200, 255}, img.getRaster().getPixels(0, 0, 3, 2, (int[]) null));
    }

    @Test
    void readsUncompressedKinds(@TempDir final Path dir) throws Exception {
        // implicit VR, 16-bit little-endian samples, two native frames of which the first is shown
        final File file = dir.resolve("gray16.dcm").toFile();
        // Two columns at 16 bits need 4 bytes per frame, so the 8 bytes hold two frames; bytes 34
        // 12 read as 0x1234 and FF FF as 0xFFFF.
        Files.write(file.toPath(), dicom(false, "MONOCHROME2 ", 1, 2, 16, new byte[]{0x34, 0x12, (byte) 0xFF, (byte) 0xFF, 1, 0, 2, 0}));
        final BufferedImage gray16 = new DicomDecoder().read(file);
        assertEquals(BufferedImage.TYPE_USHORT_GRAY, gray16.getType());
        assertArrayEquals(new int[]{0x1234, 0xFFFF}, gray16.getRaster().getPixels(0, 0, 2, 1, (int[]) null));

        // RGB samples are interleaved per pixel: 255,0,0 and then 0,10,200, which is 0x0A and 0xC8
        // in the second pixel.
        final BufferedImage rgb = new DicomDecoder().read(dicom(true, "RGB ", 1, 2, 8, new byte[]{(byte) 255, 0, 0, 0, 10, (byte) 200}));
        assertEquals(0xFF0000, rgb.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x000AC8, rgb.getRGB(1, 0) & 0xFFFFFF);

        // 1-bit samples run on from row to row, least significant bit first: 0b10_0110 for 3x2
        final BufferedImage bits = new DicomDecoder().read(dicom(true, "MONOCHROME2 ", 2, 3, 1, new byte[]{0x26, 0}));
        // 0x26 is 0010 0110; read from bit 0 it gives 0,1,1 for the first row and 0,0,1 for the
        // second, and the second byte goes unused.
        assertEquals(BufferedImage.TYPE_BYTE_BINARY, bits.getType());
        assertArrayEquals(new int[]{0, 1, 1, 0, 0, 1}, bits.getRaster().getPixels(0, 0, 3, 2, (int[]) null));
    }

    @Test
    void readsEncapsulatedJpegFrames(@TempDir final Path dir) throws Exception {
        // The fragments are an all-black and an all-200 8x8 gray JPEG, so the sample at (4,4)
        // shows which frame was decoded.
        final byte[] data = encapsulated("1.2.840.10008.1.2.4.50",
                encode(gray(8, 8, new int[64]), "jpeg", null), encode(gray(8, 8, filled(64, 200)), "jpeg", null));
        final File file = dir.resolve("jpeg.dcm").toFile();
        Files.write(file.toPath(), data);

        // The count is 2 although the sequence holds three items, because the leading empty offset
        // table is not counted.
        assertEquals(2, new DicomDecoder().getFrameCount(data));
        assertEquals(2, new DicomDecoder().getFrameCount(file));
        // read without an index returns the first frame; lossy JPEG gets a tolerance of 2.
        assertEquals(0, new DicomDecoder().read(data).getRaster().getSample(4, 4, 0), 2);
        assertEquals(200, new DicomDecoder().read(2, file).getRaster().getSample(4, 4, 0), 2);
        // Frame indices start at 1: index 0 fails, and 3 is past the two frames.
        assertThrows(Exception.class, () -> new DicomDecoder().read(0, data));
        assertThrows(IndexOutOfBoundsException.class, () -> new DicomDecoder().read(3, data));
    }

    @Test
    void readsLosslessAndJpeg2000Frames() throws Exception {
        // Twelve samples fill a 4x3 image, and lossless coding must return them exactly, including
        // the jump from 255 to 1.
        final int[] samples = {0, 30, 60, 90, 120, 150, 180, 210, 240, 255, 1, 2};
        final byte[] lossless = JpegLosslessDecoderTest.encode(new int[][]{samples}, 4, 3, 8);
        // read(1, …) and read(…) both take the single frame.
        final BufferedImage fromLossless = new DicomDecoder().read(1, encapsulated("1.2.840.10008.1.2.4.70", lossless));
        assertArrayEquals(samples, fromLossless.getRaster().getPixels(0, 0, 4, 3, (int[]) null));

        final J2KImageWriteParam param = new J2KImageWriteParam();
        param.setLossless(true);
        // Code-stream-only output leaves out the JP2 file boxes, so the fragment carries the bare
        // codestream.
        param.setWriteCodeStreamOnly(true);
        final byte[] j2k = encode(gray(4, 3, samples), "jpeg2000", param);
        final BufferedImage fromJ2k = new DicomDecoder().read(encapsulated("1.2.840.10008.1.2.4.90", j2k));
        assertArrayEquals(samples, fromJ2k.getRaster().getPixels(0, 0, 4, 3, (int[]) null));
    }

    @Test
    void rejectsWrongMagic() {
        final byte[] data = dicom(true, "MONOCHROME2 ", 1, 1, 8, new byte[]{0, 0});
        // Offset 131 is the last byte of "DICM", so the magic becomes "DICX" and decoding must
        // fail with an IOException.
        data[131] = 'X';
        assertThrows(IOException.class, () -> new DicomDecoder().read(data));
    }

    private static int[] filled(final int n, final int value) {
        final int[] a = new int[n];
        java.util.Arrays.fill(a, value);
        return a;
    }
}
