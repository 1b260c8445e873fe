/*
 * Decodes a version 1 Photoshop PSD image, given as bytes or a file, into a BufferedImage built
 * from the merged image data at the end of the file. Each read method walks the sections in a
 * fixed order (header, colour mode data, image resources, layer and mask section), and each step
 * leaves the shared reader just past its block, so readChannelImageData starts at the compression
 * word of the merged data. Channel data is decoded, raw or run-length, into one interleaved byte
 * per sample, then turned into a grayscale, indexed or ARGB image by colour mode.
 */
package com.fenrevia.image.psd;

import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PsdDecoder extends JDeliImage {

    /**
     * Set at the start of each read call and used by every parsing step of that decode.
     */
    private DataReader reader;

    /**
     * Works fully in memory; the section calls must stay in this order because each one consumes
     * its block from the reader.
     */
    public BufferedImage read(final byte[] psdRawData) throws Exception {
        reader = new DataByteBig(psdRawData);
        Info info = new Info();
        readHeader(info, reader);
        readColorModeData(info, reader);
        readImageResources(info, reader);
        readLayersAndMask(reader);

        return readChannelImageData(info, reader);
    }

    /**
     * Same section order as the byte-array read, but this reader is closed once the image has been
     * built.
     */
    public BufferedImage read(final File file) throws Exception {
        reader = new DataFileBig(file);
        Info info = new Info();
        readHeader(info, reader);
        readColorModeData(info, reader);
        readImageResources(info, reader);
        readLayersAndMask(reader);

        BufferedImage img = readChannelImageData(info, reader);
        reader.close();
        return img;
    }

    /**
     * Reads the fixed header in stream order: signature, version, six unused bytes, channel count,
     * height, width, bit depth and colour mode.
     */
    private static void readHeader(Info info, DataReader reader) throws IOException {
        int signature = reader.getU32();
        if (signature != Markers.SIGNATURE) {
            throw new IOException("Not a valid PSD File");
        }

        int version = reader.getU16();
        if (version != 1) {
            throw new IOException("Invalid PSD version found");
        }
        // These two reads skip six bytes the decoder does not use, keeping the reader aligned with
        // the channel count.
        reader.getU32();
        reader.getU16();

        info.nComp = reader.getU16();
        info.height = reader.getU32();
        info.width = reader.getU32();
        info.bps = reader.getU16();
        info.colorMode = reader.getU16();

        // The limits here bound every later allocation, though width*height*nComp can still exceed
        // an int, so checkedSize guards the products.
        if (info.nComp < 1 || info.nComp > 56) {
            throw new IOException("Invalid number of channels in PSD header");
        }
        if (info.width < 1 || info.width > 30000 || info.height < 1 || info.height > 30000) {
            throw new IOException("Invalid image dimensions in PSD header");
        }
    }

    /**
     * Multiplies in long so overflow is caught instead of wrapping: 30000*30000 = 900,000,000
     * fits, but times 56 it is 50,400,000,000, above 2,147,483,647, and throws.
     */
    private static int checkedSize(final int a, final int b) throws IOException {
        final long size = (long) a * b;
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("Image dimensions too large");
        }
        return (int) size;
    }

    /**
     * getU32 returns an int, so a stored length of 2^31 or more arrives negative; rejecting it
     * stops a negative array size or a backwards move.
     */
    private static int checkedLength(final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid section length in PSD File");
        }
        return length;
    }

    /**
     * Keeps the whole block for readIndex; a zero length gives an empty array.
     */
    private static void readColorModeData(Info info, DataReader reader) throws IOException {
        int length = checkedLength(reader.getU32());
        info.colorData = new byte[length];
        reader.read(info.colorData);
    }

    /**
     * Reads resource entries until the declared section end, recording where each one's data lies
     * without reading that data.
     */
    private static void readImageResources(Info info, DataReader reader) throws IOException {
        int length = checkedLength(reader.getU32());

        int resourceEnd = reader.getPosition() + length;
        while (reader.getPosition() < resourceEnd) {
            ImageResource ir = new ImageResource();
            // Skips the four-byte field that opens each entry.
            reader.getU32();
            ir.id = reader.getU16();

            // The name plus its length byte must fill an even count: length 0 takes 2 bytes with
            // one pad, length 3 takes 4 bytes with none.
            byte[] ss = new byte[reader.getU8()]; // Pascal string, padded to an even size
            reader.read(ss);
            // Uses the platform default charset.
            ir.name = new String(ss);
            if (ss.length % 2 == 0) {
                reader.getU8();
            }

            int len = checkedLength(reader.getU32());
            // Data is padded to an even size, so a length of 5 skips 6 bytes.
            ir.len = (len % 2 == 0) ? len : len + 1;
            ir.offset = reader.getPosition();
            reader.moveTo(ir.offset + ir.len);

            info.imageResources.add(ir);
        }
        // Realigns to the declared end whatever the entries consumed.
        reader.moveTo(resourceEnd);
    }

    /**
     * Reads only the layer info length, skips that block, then jumps to the end of the whole layer
     * and mask section.
     */
    private static void readLayersAndMask(DataReader reader) throws IOException {
        int length = checkedLength(reader.getU32());

        // Taken before readLayerInfo moves the reader, so the final jump lands right after this
        // section.
        int resourceEnd = reader.getPosition() + length;
        readLayerInfo(reader);

        reader.moveTo(resourceEnd);
    }

    /**
     * Skips the layer info block without parsing any layer records.
     */
    private static void readLayerInfo(DataReader reader) throws IOException {
        int length = checkedLength(reader.getU32());
        int resourceEnd = reader.getPosition() + length;
        reader.moveTo(resourceEnd);
    }

    /**
     * Only compression 0 (raw) and 1 (run-length) are decoded; colour modes 1 grayscale, 2
     * indexed, 3 RGB and 4 CMYK are built, and any other mode returns null.
     */
    private static BufferedImage readChannelImageData(Info info, DataReader reader) throws IOException {
        int compression = reader.getU16();
        byte[] rawData = null;

        switch (compression) {
            case 0:
                rawData = decompressNormal(reader, info);
                break;
            case 1:
                rawData = decompressRunLength(reader, info);
                break;
        }

        BufferedImage img = null;
        switch (info.colorMode) {
            case 1:
                img = readGrayScale(info, rawData);
                break;
            case 2:
                img = readIndex(info, rawData);
                break;
            case 3:
                img = readRGB(info, rawData);
                break;
            case 4:
                img = readCMYK(info, rawData);
                break;
        }
        return img;
    }

    /**
     * Channels are stored one after another, each width*height samples; this interleaves them so
     * sample (pixel, channel) lands at pixel*nComp + channel. With 3 channels, channel 1 fills
     * output[1], output[4], and so on.
     */
    private static byte[] decompressNormal(DataReader reader, Info info) throws IOException {
        int dim = checkedSize(info.width, info.height), nDim = checkedSize(dim, info.nComp);
        int step = info.bps == 16 ? 2 : 1; // bytes a sample; only the high byte of a 16-bit one is kept
        byte[] output = new byte[nDim], temp;
        for (int i = 0; i < info.nComp; i++) {
            int p = 0;
            temp = new byte[dim * step];
            reader.read(temp);
            for (int z = i; z < nDim; z += info.nComp) {
                // With step 2 this takes temp[0], temp[2], temp[4]: the first byte of each
                // two-byte sample.
                output[z] = temp[p++ * step];
            }
        }
        return output;
    }

    /**
     * The stream holds a table of compressed byte counts for every row of every channel before any
     * row data, so the whole table is read first.
     */
    private static byte[] decompressRunLength(DataReader reader, Info info) throws IOException {
        int dim = checkedSize(info.width, info.height), nDim = checkedSize(dim, info.nComp);
        int[][] lineLengths = new int[info.nComp][info.height];
        for (int i = 0; i < info.nComp; i++) {
            for (int j = 0; j < info.height; j++) {
                lineLengths[i][j] = reader.getU16();
            }
        }
        int step = info.bps == 16 ? 2 : 1; // bytes a sample; only the high byte of a 16-bit one is kept
        byte[] output = new byte[nDim], temp, temp1;
        for (int i = 0; i < info.nComp; i++) {
            // Rows of one channel are decoded and joined into one plane, then interleaved as in
            // decompressNormal; the initial capacity grows as needed for 16-bit data.
            try (final ByteArrayOutputStream bos = new ByteArrayOutputStream(dim)) {
                for (int j = 0; j < info.height; j++) {
                    temp1 = new byte[lineLengths[i][j]];
                    reader.read(temp1);
                    temp1 = runLengthDecode(temp1);
                    bos.write(temp1);
                }
                temp = bos.toByteArray();
            }
            int p = 0;
            for (int z = i; z < nDim; z += info.nComp) {
                output[z] = temp[p++ * step];
            }
        }
        return output;
    }

    /**
     * Each signed header byte n selects a run: 0 to 127 copies the next n+1 bytes as they are, -1
     * to -127 repeats the next byte 1-n times, and -128 is skipped. Header -2 followed by a value
     * writes it 3 times.
     */
    private static byte[] runLengthDecode(final byte[] input) {
        int len = input.length, pos = 0;
        byte[] bosByteArray = null;
        try (final ByteArrayOutputStream bos = new ByteArrayOutputStream(len)) {
            while (pos < len) {
                int runLength = input[pos++];
                if (runLength == -128) { // no-op
                    continue;
                }
                if (runLength < 0) {
                    runLength = 1 - runLength;
                    int copyValue = input[pos++] & 0xFF;
                    while (runLength-- > 0) {
                        bos.write(copyValue);
                    }
                } else {
                    runLength = 1 + runLength;
                    while (runLength-- > 0) {
                        bos.write(input[pos++] & 0xFF);
                    }
                }
            }
            bosByteArray = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bosByteArray;
    }

    /**
     * Takes each pixel's first channel, rawData[i*nComp], and drops the rest.
     */
    private static BufferedImage readGrayScale(Info info, byte[] rawData) {
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_GRAY);
        byte[] bPixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < bPixels.length; i++) {
            bPixels[i] = rawData[i * info.nComp];
        }
        return img;
    }

    /**
     * The colour block stores every red, then every green, then every blue, so 768 bytes give 256
     * entries in three equal thirds.
     */
    private static BufferedImage readIndex(Info info, byte[] rawData) {
        int tColors = info.colorData.length / 3;
        byte[] r = new byte[tColors], g = new byte[tColors], b = new byte[tColors];
        System.arraycopy(info.colorData, 0, r, 0, tColors);
        System.arraycopy(info.colorData, tColors, g, 0, tColors);
        System.arraycopy(info.colorData, tColors * 2, b, 0, tColors);
        IndexColorModel cm = new IndexColorModel(info.bps, tColors, r, g, b);
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_INDEXED, cm);
        byte[] bPixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        // Copies the first width*height bytes as pixel indexes, which matches pixel order when
        // there is one channel.
        System.arraycopy(rawData, 0, bPixels, 0, bPixels.length);
        return img;
    }

    /**
     * Four channels give RGB plus alpha, five give RGB plus alpha with the fifth dropped, and any
     * other count is packed opaque with channels after the third skipped. Packing r 0x12, g 0x34,
     * b 0x56, a 0x80 gives 0x80123456.
     */
    private static BufferedImage readRGB(Info info, byte[] rawData) {
        int r, g, b, a, p = 0;
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
        int[] iPixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        switch (info.nComp) {
            case 4:
                for (int i = 0; i < iPixels.length; i++) {
                    r = rawData[p++] & 0xFF;
                    g = rawData[p++] & 0xFF;
                    b = rawData[p++] & 0xFF;
                    a = rawData[p++] & 0xFF;
                    iPixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
                }
                break;
            case 5:
                for (int i = 0; i < iPixels.length; i++) {
                    r = rawData[p++] & 0xFF;
                    g = rawData[p++] & 0xFF;
                    b = rawData[p++] & 0xFF;
                    a = rawData[p++] & 0xFF;
                    p++; //skip fifth channel
                    iPixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
                }
                break;
            default:
                for (int i = 0; i < iPixels.length; i++) {
                    r = rawData[p++] & 0xFF;
                    g = rawData[p++] & 0xFF;
                    b = rawData[p++] & 0xFF;
                    p += info.nComp - 3; // skip extra channels
                    iPixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
        }
        return img;
    }

    /**
     * Each CMYK sample is inverted (stored 0 becomes 255) before EnumeratedSpace.getRGB turns it
     * into RGB; five channels give an alpha from the fifth, and any other count is packed opaque
     * with channels after the fourth skipped.
     */
    private static BufferedImage readCMYK(Info info, byte[] rawData) {
        int c, m, y, k, a, r, g, b, p = 0;
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
        int[] cPixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        EnumeratedSpace es = new EnumeratedSpace();
        byte[] bb;
        if (info.nComp == 5) {
            for (int i = 0; i < cPixels.length; i++) {
                c = 255 - (rawData[p++] & 0xFF);
                m = 255 - (rawData[p++] & 0xFF);
                y = 255 - (rawData[p++] & 0xFF);
                k = 255 - (rawData[p++] & 0xFF);
                a = rawData[p++] & 0xFF;
                bb = es.getRGB((byte) c, (byte) m, (byte) y, (byte) k);
                r = bb[0] & 0xFF;
                g = bb[1] & 0xFF;
                b = bb[2] & 0xFF;

                cPixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        } else {
            for (int i = 0; i < cPixels.length; i++) {
                c = 255 - (rawData[p++] & 0xFF);
                m = 255 - (rawData[p++] & 0xFF);
                y = 255 - (rawData[p++] & 0xFF);
                k = 255 - (rawData[p++] & 0xFF);
                p += info.nComp - 4; // skip extra channels
                bb = es.getRGB((byte) c, (byte) m, (byte) y, (byte) k);
                r = bb[0] & 0xFF;
                g = bb[1] & 0xFF;
                b = bb[2] & 0xFF;
                cPixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return img;
    }

}
