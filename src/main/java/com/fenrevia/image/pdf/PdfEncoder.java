/*
 * Writes one or more images into a PDF file, one page per image. It emits numbered objects in
 * sequence, then the catalog, page tree, cross-reference table and trailer. init must run first:
 * it resets the field state and reserves object numbers 1 and 2 for the catalog and page tree,
 * which writeCatalogPagesXref fills in last. Every object writer calls addToOffsets before
 * writing, which advances objectNumber and records the byte offset, so offsets[i] belongs to
 * object i + 1. Because this state lives in fields, concurrent writes through one instance would
 * mix their object numbers.
 */
package com.fenrevia.image.pdf;

import com.fenrevia.image.DataWriter;
import com.fenrevia.image.ImageTypeFinder;
import com.fenrevia.image.JDeli;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.WriterFileBig;
import com.fenrevia.image.tiff.Deflate;
import com.fenrevia.image.tiff.TiffDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Pdf Encoder for writing an image to a file.
 */
public class PdfEncoder extends JDeliImage {
    //list of the offset used to write the xref table
    private final List<Integer> offsets = new ArrayList<>();
    //list of page ids for the catalog
    private final List<Integer> pages = new ArrayList<>();

    //object number
    private int objectNumber;

    //used when a tiff has multiple frames
    private int imageIndex;

    /**
     * These keywords and the object terminator are shared by every stream object. ENDSTREAM's
     * leading newline separates the stream bytes from the keyword.
     */
    private static final String STREAM = "stream\n";
    private static final String ENDSTREAM = "\nendstream\n";
    private static final String ENDOBJ = "endobj\n";

    /**
     * Writes a single image: header, one page's objects, then catalog, page tree and xref. The
     * writer is closed even if writing fails.
     */
    public void write(final BufferedImage image, final File pdfFile) throws IOException {
        init();

        final WriterFileBig writer = new WriterFileBig(pdfFile);
        try {
            // The header must be written before any offset is recorded, since every offset is the
            // writer length at that point.
            writer.write("%PDF-1.6\n".getBytes());

            appendImage(image, writer);

            writeCatalogPagesXref(writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Detects TIFF from the leading bytes so that every TIFF frame becomes a page; any other
     * format gives a single page.
     */
    public void write(final File imageFile, final File pdfFile) throws Exception {
        final byte[] test;
        try (FileInputStream fis = new FileInputStream(imageFile)) {
            // Reads at most 140 leading bytes for format detection; a shorter file gives a shorter
            // buffer.
            test = new byte[Math.min(140, (int) imageFile.length())];
            fis.read(test);
        }

        if (ImageTypeFinder.isTiff(test)) {

            final RandomAccessFile raf = new RandomAccessFile(imageFile, "r");
            try {
                final TiffDecoder decoder = new TiffDecoder(raf);
                init();

                final WriterFileBig writer = new WriterFileBig(pdfFile);
                try {
                    writer.write("%PDF-1.6\n".getBytes());

                    BufferedImage image;
                    // TIFF pages are numbered from 1, and each becomes its own PDF page in the
                    // same file.
                    for (int i = 1; i <= decoder.getPageCount(); i++) {
                        image = decoder.read(i);
                        appendImage(image, writer);
                    }

                    writeCatalogPagesXref(writer);
                } finally {
                    writer.close();
                }
            } finally {
                raf.close();
            }
        } else {
            // Other formats are decoded whole and go through the single-image path, which calls
            // init itself.
            final BufferedImage image = JDeli.read(imageFile);
            write(image, pdfFile);
        }
    }

    private void init() {
        offsets.clear();
        pages.clear();
        // objectNumber ends at 2 after the two reservations below, so the first page becomes
        // object 3.
        objectNumber = 0;
        imageIndex = 0;

        // reserve 2 offset table entries for catalog and pages
        for (int i = 0; i < 2; i++) {
            addToOffsets(0);
        }
    }

    private void appendImage(final BufferedImage image, final DataWriter writer) throws IOException {

        // The call order fixes object numbers: for page n, the resources are n+1, the content n+2,
        // the image n+3 and any soft mask n+4. The references written below assume exactly this
        // order; the first image gives 3, 4, 5, 6 and 7.
        writePage(writer, image.getWidth(), image.getHeight());

        writeResources(writer);

        writeContentStream(writer, image);

        writeXObject(writer, image);

        // imageIndex makes the /Im resource name unique per page and matches the name used in the
        // content stream.
        imageIndex++;
    }

    private void writePage(final DataWriter writer, final int imageWidth, final int imageHeight) throws IOException {
        // add to xref table
        addToOffsets(writer.getLength());

        // pages collects page object numbers for the Kids array of object 2, which every page
        // names as /Parent.
        pages.add(objectNumber);
        final int resources = objectNumber + 1;
        final int content = objectNumber + 2;
        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectNumber));
        sb.append("\n<</Type /Page /Parent 2 0 R");
        // The media box is the image size in points, so one pixel maps to one unit.
        sb.append(" /MediaBox [0 0 ").append(imageWidth).append(' ').append(imageHeight);
        sb.append("] /Rotate 0 /Resources ").append(toRef(resources));
        sb.append(" /Contents ");
        sb.append(toRef(content));
        sb.append(">>\nendobj\n");

        writer.write(sb.toString().getBytes());
    }

    private void writeResources(final DataWriter writer) throws IOException {
        addToOffsets(writer.getLength());

        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectNumber)).append('\n');
        sb.append("<</XObject <</Im").append(imageIndex).append(' ');
        // objectNumber is now n+1, so adding 2 points at the image object written after the
        // content stream.
        sb.append(toRef(objectNumber + 2));
        sb.append(">> >>");
        sb.append(ENDOBJ);

        writer.write(sb.toString().getBytes());
    }

    private void writeXObject(final DataWriter writer, final BufferedImage image) throws IOException {
        addToOffsets(writer.getLength());

        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectNumber)).append('\n');
        sb.append("<< /Type /XObject /Subtype /Image /Name /X");
        sb.append(" /Width ").append(image.getWidth()).append(" /Height ").append(image.getHeight());
        byte[] alphas = null;
        byte[] pixels;

        // Each case builds the stream bytes in pixels. Types with alpha also build a separate
        // alpha plane, which becomes a soft mask. /Length is the compressed size, since the bytes
        // after the stream keyword are the deflated data.
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                pixels = grabPixels(image);

                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                pixels = grabPixels(image);

                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                pixels = grabPixels(image);

                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                // Packed binary rows are used as they are, so BitsPerComponent comes from the
                // colour model's pixel size rather than being fixed at 8.
                sb.append(" /BitsPerComponent ").append(image.getColorModel().getPixelSize());
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray >>\n");
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE: {
                pixels = new byte[image.getWidth() * image.getHeight() * 3];
                alphas = new byte[image.getWidth() * image.getHeight()];
                int pixelIndex = 0;
                int alphaIndex = 0;

                // The cast holds because TYPE_INT_ARGB_PRE rasters store one packed ARGB int per
                // pixel. The colours stay premultiplied, and writeSmask adds /Matte for them.
                final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                final int count = image.getWidth() * image.getHeight();

                byte[] argb;

                for (int i = 0; i < count; i++) {
                    argb = intToBytes(pixInts[i]);
                    alphas[alphaIndex++] = argb[0];
                    pixels[pixelIndex++] = argb[1];
                    pixels[pixelIndex++] = argb[2];
                    pixels[pixelIndex++] = argb[3];
                }
                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                // The soft mask is written right after this object, so it takes the next object
                // number.
                sb.append(" /SMask ").append(toRef(objectNumber + 1));
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
                break;
            }
            case BufferedImage.TYPE_INT_ARGB: {
                pixels = new byte[image.getWidth() * image.getHeight() * 3];
                alphas = new byte[image.getWidth() * image.getHeight()];
                int pixelIndex = 0;
                int alphaIndex = 0;
                final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                final int count = image.getWidth() * image.getHeight();

                byte[] argb;

                for (int i = 0; i < count; i++) {
                    argb = intToBytes(pixInts[i]);
                    alphas[alphaIndex++] = argb[0];
                    pixels[pixelIndex++] = argb[1];
                    pixels[pixelIndex++] = argb[2];
                    pixels[pixelIndex++] = argb[3];
                }
                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                sb.append(" /SMask ").append(toRef(objectNumber + 1));
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
                break;
            }
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE: {
                pixels = new byte[image.getWidth() * image.getHeight() * 3];
                alphas = new byte[image.getWidth() * image.getHeight()];
                int pixelIndex = 0;
                int alphaIndex = 0;
                int srcIndex = 0;

                // TYPE_4BYTE_ABGR rasters hold four bytes per pixel in A, B, G, R order, so
                // offsets 3, 2 and 1 give red, green and blue.
                final byte[] abgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                final int count = image.getWidth() * image.getHeight();

                for (int i = 0; i < count; i++) {
                    alphas[alphaIndex++] = abgr[srcIndex];
                    pixels[pixelIndex++] = abgr[srcIndex + 3];
                    pixels[pixelIndex++] = abgr[srcIndex + 2];
                    pixels[pixelIndex++] = abgr[srcIndex + 1];
                    srcIndex += 4;
                }
                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                sb.append(" /SMask ").append(toRef(objectNumber + 1));
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
                break;

            }
            default:
                // Any other type is converted to RGB by grabPixels, so no alpha plane or mask is
                // produced.
                pixels = grabPixels(image);

                pixels = Deflate.compress(pixels);
                sb.append(" /Length ").append(pixels.length);
                sb.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
                break;
        }

        writer.write(sb.toString().getBytes());
        writer.write(STREAM.getBytes());
        writer.write(pixels);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());

        //write mask
        if (alphas != null) {
            // The mask is compressed and written only after the image object is finished. It takes
            // the number that /SMask has already referenced.
            alphas = Deflate.compress(alphas);
            writeSmask(writer, image, alphas);
        }
    }

    /**
     * Writes the alpha plane as an 8-bit gray image object; /Length is the compressed size passed
     * in.
     */
    private void writeSmask(final DataWriter writer, final BufferedImage image, final byte[] alphas) throws IOException {
        addToOffsets(writer.getLength());

        final StringBuilder sb = new StringBuilder();
        sb.append(toObj(objectNumber)).append('\n');
        sb.append("<< /Type /XObject /Subtype /Image /Name /X");
        sb.append(" /Width ").append(image.getWidth()).append(" /Height ").append(image.getHeight());
        sb.append(" /Length ").append(alphas.length);
        if (image.isAlphaPremultiplied()) { // the colours were multiplied by alpha over black
            sb.append(" /Matte [0 0 0]");
        }
        sb.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");

        writer.write(sb.toString().getBytes());
        writer.write(STREAM.getBytes());
        writer.write(alphas);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    private void writeContentStream(final DataWriter writer, final BufferedImage image) throws IOException {
        addToOffsets(writer.getLength());

        final StringBuilder conSB = new StringBuilder();

        //Create Content Stream
        conSB.append("q\n").append(image.getWidth()).append(" 0 0 ");
        conSB.append(image.getHeight()).append(" 0 0 cm\n");
        conSB.append("/Im").append(imageIndex).append(" Do\nQ\n");

        final byte[] contents = conSB.toString().getBytes();

        final StringBuilder sb = new StringBuilder();
        // /Length counts the uncompressed operator bytes, since this stream has no filter.
        sb.append(toObj(objectNumber)).append("\n<</Length ").append(contents.length);
        sb.append(">>\n");

        writer.write(sb.toString().getBytes());
        writer.write(STREAM.getBytes());
        writer.write(contents);
        writer.write(ENDSTREAM.getBytes());
        writer.write(ENDOBJ.getBytes());
    }

    private void addToOffsets(final int position) {
        // The counter is incremented before the offset is recorded, so objectNumber names the
        // object about to be written at that position.
        this.objectNumber++;
        this.offsets.add(position);
    }

    // turns object number to PDF reference
    private static String toRef(final int objNum) {
        return objNum + " 0 R";
    }

    // turns object number to PDF object
    private static String toObj(final int objNum) {
        return objNum + " 0 obj";
    }

    /**
     * Takes the supplied image and returns a byte array representing its colors.
     *
     * @param image the image to grab pixels from
     * @return a byte array containing the pixel colors
     */
    private static byte[] grabPixels(final BufferedImage image) {
        // Returns width × height × 3 RGB bytes row by row, except for gray and binary types, whose
        // raster bytes are returned as they are.
        byte[] raw;

        final int ih = image.getHeight();
        final int iw = image.getWidth();
        final int dim = ih * iw;

        int p = 0;
        int pb;

        switch (image.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
                raw = new byte[iw * ih * 3];
                final byte[] pByte = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                pb = 0;

                for (int i = 0; i < ih; i++) {
                    for (int j = 0; j < iw; j++) {
                        // The source bytes are B, G, R per pixel; they are reversed to the R, G, B
                        // order that DeviceRGB expects.
                        raw[p++] = pByte[pb + 2];
                        raw[p++] = pByte[pb + 1];
                        raw[p++] = pByte[pb];

                        pb += 3;
                    }
                }
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_BYTE_BINARY:
                // Gray rasters hold one sample per byte, and binary rasters hold packed rows; both
                // are passed on without conversion.
                raw = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_INT_BGR:
                raw = new byte[iw * ih * 3];

                final int[] pixInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                byte[] bgr;
                pb = 0;

                for (int i = 0; i < ih; i++) {
                    for (int j = 0; j < iw; j++) {
                        // TYPE_INT_BGR puts blue in bits 16–23 and red in bits 0–7, so bytes 3, 2
                        // and 1 give red, green and blue.
                        bgr = intToBytes(pixInts[pb]);
                        raw[p++] = bgr[3];
                        raw[p++] = bgr[2];
                        raw[p++] = bgr[1];
                        pb++;
                    }
                }
                break;
            case BufferedImage.TYPE_INT_RGB:
                raw = new byte[iw * ih * 3];
                final int[] pixelArrayConversion = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                pb = 0;
                byte[] rgb;

                for (pb = 0; pb < dim; pb++) {
                    // TYPE_INT_RGB packs red, green and blue in bytes 1 to 3; byte 0 is ignored.
                    rgb = intToBytes(pixelArrayConversion[pb]);
                    raw[p++] = rgb[1];
                    raw[p++] = rgb[2];
                    raw[p++] = rgb[3];
                }
                break;
            default:
                raw = new byte[image.getWidth() * image.getHeight() * 3];

                //create temp image to convert to TYPE_INT_RGB for easy conversion to byte array
                final BufferedImage bImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                // Drawing onto a new TYPE_INT_RGB image turns any other layout, such as indexed or
                // 16-bit ones, into packed RGB ints without alpha.
                bImage.createGraphics().drawImage(image, 0, 0, null);

                final int[] pixInts2 = ((DataBufferInt) bImage.getRaster().getDataBuffer()).getData();
                final int count = image.getWidth() * image.getHeight();
                byte[] rgb2;
                for (int i = 0; i < count; i++) {
                    rgb2 = intToBytes(pixInts2[i]);
                    raw[p++] = rgb2[1];
                    raw[p++] = rgb2[2];
                    raw[p++] = rgb2[3];
                }
                break;
        }

        return raw;
    }

    /**
     * Takes an int containing 32bits argb and returns a byte array of size 4: { alpha, red, green, blue }
     *
     * @param value an int containing 8bits alpha, 8bits red, 8bits green and 8bits blue
     *
     * @return a byte array containing { alpha, red, green, blue }
     */
    private static byte[] intToBytes(final int value) {
        // Each shift is narrowed to its low 8 bits, so 0x80FF0000 gives {0x80, 0xFF, 0x00, 0x00},
        // which as signed bytes is -128, -1, 0, 0.
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        };
    }


    /**
     * Must run after every page is appended, since it reads the completed pages and offsets lists.
     */
    private void writeCatalogPagesXref(final DataWriter writer) throws IOException {

        // catalog
        offsets.set(0, writer.getLength());
        StringBuilder sb = new StringBuilder();
        // The catalog and page tree fill the two offset slots reserved by init. They come last so
        // that the Kids list is complete.
        sb.append(toObj(1));
        sb.append("\n<</Type /Catalog /Pages 2 0 R>>\n");
        sb.append(ENDOBJ);
        writer.write(sb.toString().getBytes());

        // pages
        offsets.set(1, writer.getLength());
        sb = new StringBuilder();
        sb.append(toObj(2));
        sb.append("\n<</Type /Pages /Kids [ ");
        for (final Integer page : pages) {
            sb.append(toRef(page)).append(' ');
        }
        sb.append("] /Count ").append(pages.size());
        sb.append(">>\n");
        sb.append(ENDOBJ);
        writer.write(sb.toString().getBytes());

        //xref table
        final int xrefPos = writer.getLength();
        sb = new StringBuilder();
        // The count includes the free entry for object 0. Two pages without masks give 2 + 4 + 4 =
        // 10 offsets and 11 entries.
        sb.append("xref\n0 ").append(offsets.size() + 1);
        // Each entry is 20 bytes: 10-digit offset, space, 5-digit generation, space, type letter,
        // and a two-byte line end, space and line feed.
        sb.append("\n0000000000 65535 f \n");
        // offsets are kept in object-number order, so the k-th entry after the free one lists
        // object k.
        for (final Integer offset : offsets) {
            sb.append(offsetTo10Digits(offset)).append(" 00000 n \n");
        }

        sb.append("trailer <</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>");
        // startxref gives the byte offset of the xref keyword, captured before the table was
        // written.
        sb.append("\nstartxref\n").append(xrefPos).append("\n%%EOF");
        writer.write(sb.toString().getBytes());
    }

    //makes sure that offset is 10 digits long by padding with zeros
    private static String offsetTo10Digits(final int offset) {
        final String offstr = String.valueOf(offset);
        final int len = offstr.length();
        final StringBuilder sb = new StringBuilder();

        // Pads to 10 digits, so 1234 becomes 0000001234. A non-negative int has at most 10 digits,
        // so padding never goes below zero.
        final int padding = 10 - len;
        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }
        sb.append(offstr);
        return sb.toString();
    }
}
