package com.fenrevia.image.png;

import com.fenrevia.image.BitReader;
import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.tiff.Deflate;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PngDecoder extends JDeliImage {

    private final static byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    // PNG Standard Tags
    private static final int IHDR = 0x49484452;    // critical
    private static final int PLTE = 0x504c5445;    // critical
    private static final int IDAT = 0x49444154;    // critical
    private static final int IEND = 0x49454e44;    // critical

    // ancillary chunks
    private static final int tRNS = 0x74524e53;
    private static final int cHRM = 0x6348524d;
    private static final int gAMA = 0x67414d41;
    private static final int iCCP = 0x69434350;
    private static final int sBIT = 0x73424954;
    private static final int sRGB = 0x73524742;
    private static final int tEXt = 0x74455874;    // not coded
    private static final int iTXt = 0x69545874;    // not coded
    private static final int zTXt = 0x7a545874;    // not coded
    private static final int bKGD = 0x624b4744;    // not coded
    private static final int hIST = 0x68495354;    // not coded
    private static final int pHYs = 0x70485973;    // not coded
    private static final int sPLT = 0x73504c54;    // not coded
    private static final int tIME = 0x74494d45;    // not coded

    private static final int COLORTYPE_GRAY = 0;
    private static final int COLORTYPE_RGB = 2;
    private static final int COLORTYPE_PALETTE = 3;
    private static final int COLORTYPE_GRAYALPHA = 4;
    private static final int COLORTYPE_RGBALPHA = 6;
    private static final int[] LEFTVALUES = {1, 3, 7, 15, 31, 63, 127, 0xff};
    private static final boolean debug = false;

    /**
     * Reads PNG data into a BufferedImage
     *
     * @param pngRawData byte data of a png image
     * @return a buffer image
     * @throws Exception
     */
    public BufferedImage read(final byte[] pngRawData) throws Exception {
        final Info info = new Info();
        final DataReader reader = new DataByteBig(pngRawData);
        final byte[] pngData = getUncompressedPngData(info, reader);
        List<byte[]> scanList = getScanList(pngData, info);
        filterScans(scanList, info);

        if (info.interlace == 1) {
            scanList = fillInterlaced(scanList, info);
        }

        reader.close();
        return getImageFromList(scanList, info);
    }

    /**
     * Reads PNG data into a BufferedImage
     *
     * @param file a PNG image
     * @return a buffer image
     * @throws Exception
     */
    public BufferedImage read(final File file) throws Exception {

        final Info info = new Info();
        final DataReader reader = new DataFileBig(file);
        final byte[] pngData = getUncompressedPngData(info, reader);
        List<byte[]> scanList = getScanList(pngData, info);
        filterScans(scanList, info);

        if (info.interlace == 1) {
            scanList = fillInterlaced(scanList, info);
        }

        reader.close();
        return getImageFromList(scanList, info);
    }

    /**
     * @param info   to store info data for the image
     * @param reader data reader positioned at the start of the PNG data
     * @return uncompressed data
     * @throws Exception
     */
    private static byte[] getUncompressedPngData(final Info info, final DataReader reader) throws Exception {
        byte[] temp = new byte[8];
        reader.read(temp);

        for (int i = 0; i < 8; i++) {
            if (PngDecoder.SIGNATURE[i] != (temp[i])) {
                throw new IOException("Not a valid PNG File");
            }
        }

        try (ByteArrayOutputStream iDataStream = new ByteArrayOutputStream()) {
            while (reader.getPosition() < reader.getLength()) {
                final int chunkLen = reader.getU32();
                final int chunkType = reader.getU32();

                if (chunkLen < 0 || chunkLen > (long) reader.getLength() - reader.getPosition()) {
                    throw new IOException("Invalid PNG chunk length");
                }

                temp = new byte[chunkLen];
                reader.read(temp);

                reader.getU32(); // chunk crc
                switch (chunkType) {
                    case IHDR:
                        if (temp.length < 13) {
                            throw new IOException("Invalid PNG header");
                        }
                        info.width = (temp[0] & 0xff) << 24 | (temp[1] & 0xff) << 16 |
                                (temp[2] & 0xff) << 8 | (temp[3] & 0xff);

                        info.height = (temp[4] & 0xff) << 24 | (temp[5] & 0xff) << 16 |
                                (temp[6] & 0xff) << 8 | (temp[7] & 0xff);

                        if (info.width <= 0 || info.height <= 0) {
                            throw new IOException("Invalid PNG image dimensions");
                        }

                        info.bps = temp[8] & 0xff;

                        info.colorType = temp[9] & 0xff;

                        info.compression = temp[10] & 0xff;
                        info.filter = temp[11] & 0xff;
                        info.interlace = temp[12] & 0xff;
                        break;
                    case PLTE:
                        info.rr = new byte[temp.length / 3];
                        info.gg = new byte[temp.length / 3];
                        info.bb = new byte[temp.length / 3];
                        int i = 0;
                        for (int p = 0; p < info.rr.length; p++) {
                            info.rr[p] = temp[i++];
                            info.gg[p] = temp[i++];
                            info.bb[p] = temp[i++];
                        }
                        break;
                    case IDAT:
                        iDataStream.write(temp);
                        break;
                    case tRNS:
                        info.trnsData = temp.clone(); //tRNS
                        break;
                    case iCCP:
                        final int ni = findNullIndex(temp);
                        if (ni != -1) {
                            info.compressionMethod = temp[ni + 1];

                            if (info.compressionMethod == 0) {
                                final int csLen = temp.length - (ni + 2);
                                byte[] cp = new byte[csLen];
                                System.arraycopy(temp, ni + 2, cp, 0, csLen);
                                cp = Deflate.decompress(cp);
                                info.cs = new ICC_ColorSpace(ICC_Profile.getInstance(cp));
                            }
                        }
                        break;
                    case gAMA:
                    case cHRM:
                    case sBIT:
                    case sRGB:
                    case tEXt:
                    case zTXt:
                    case bKGD:
                    case hIST:
                    case pHYs:
                    case sPLT:
                    case tIME:
                    case iTXt:
                        break;
                    case IEND:
                        break;
                    default:
                        System.out.println("tag not found");
                        break;
                }
            }

            iDataStream.close();
            final byte[] pngData = iDataStream.toByteArray();

            return Deflate.decompress(pngData);
        }
    }

    /**
     * @param info    corresponding data for info
     * @param pngData data for the png image
     * @return returns list containing the scanList
     */
    private static List<byte[]> getScanList(final byte[] pngData, final Info info) {

        final List<byte[]> scanList = new ArrayList<>();

        int p = 0;
        byte[] temp;

        final int scanFillLen = info.getScanLineLength();
        if (info.interlace == 0) {
            if (scanFillLen < 0 || ((long) scanFillLen + 1) * info.height > pngData.length) {
                throw new IllegalArgumentException("Invalid PNG image data");
            }
            info.filters = new byte[info.height];
            for (int i = 0; i < info.height; i++) {
                temp = new byte[scanFillLen];
                info.filters[i] = pngData[p++];
                System.arraycopy(pngData, p, temp, 0, scanFillLen);
                p += scanFillLen;
                scanList.add(temp);

            }
        } else {    // interlace
            // 7 further images

            final int xLeft = info.width % 8;
            final int yLeft = info.height % 8;

            final int[] furtherX = new int[7];
            final int[] furtherY = new int[7];

            if (xLeft != 0) {
                furtherX[0] = 1;
                furtherX[1] = (xLeft + 3) >> 3;
                furtherX[2] = (xLeft + 3) >> 2;
                furtherX[3] = ((xLeft + 1) >> 2);
                furtherX[4] = ((xLeft + 1) >> 1);
                furtherX[5] = (xLeft >> 1);
                furtherX[6] = xLeft;
            }

            if (yLeft != 0) {
                furtherY[0] = 1;
                furtherY[1] = 1;
                furtherY[2] = (yLeft + 3) >> 3;
                furtherY[3] = (yLeft + 3) >> 2;
                furtherY[4] = ((yLeft + 1) >> 2);
                furtherY[5] = ((yLeft + 1) >> 1);
                furtherY[6] = (yLeft >> 1);
            }

            final int nComp = (info.colorType == COLORTYPE_PALETTE) ? 1 : info.getNComp();

            final int[] totalCols = new int[]{1, 1, 2, 2, 4, 4, 8};
            final int[] totalRows = new int[]{1, 1, 1, 2, 2, 4, 4};

            int jj;
            int totalPoints;
            int scanLen;
            int j;

            try (final ByteArrayOutputStream filterBos = new ByteArrayOutputStream()) {

                for (int i = 0; i < 7; i++) {
                    jj = (info.height >> 3) * totalRows[i] + furtherY[i];
                    totalPoints = (info.width >> 3) * totalCols[i] + furtherX[i];
                    scanLen = ((totalPoints * info.bps * nComp + 7) >> 3);

                    info.passStarts.set(scanList.size());
                    for (j = 0; totalPoints > 0 && j < jj; j++) {
                        filterBos.write(pngData[p++]);
                        temp = new byte[scanLen];
                        System.arraycopy(pngData, p, temp, 0, scanLen);
                        p += scanLen;
                        scanList.add(temp);
                    }
                }
                info.filters = filterBos.toByteArray();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return scanList;
    }

    /**
     * @param scanList contains a list of data
     * @param info     corresponding data for info
     */
    private static void filterScans(final List<byte[]> scanList, final Info info) {
        // filter step in bytes: one whole pixel (two bytes a sample at 16 bits), one byte for palette and below 8 bits
        final int nComp = (info.colorType == COLORTYPE_PALETTE) ? 1 : info.getNComp() * (info.bps == 16 ? 2 : 1);

        final int ii = scanList.size();
        for (int i = 0; i < ii; i++) {
            final int filter = info.filters[i];
            final byte[] curScan = scanList.get(i);
            final byte[] prevScan = (i == 0 || info.passStarts.get(i)) ? null : scanList.get(i - 1);
            if (filter != 0) {
                filterBytes(filter, curScan, prevScan, curScan.length / nComp, nComp);
            }
        }
    }

    /**
     * @param scanList contains a list of data
     * @param info     corresponding data for info
     * @return a filled list
     */
    private static List<byte[]> fillInterlaced(final List<byte[]> scanList, final Info info) {
        List<byte[]> result = new ArrayList<>();

        byte[] temp;
        for (int i = 0; i < info.height; i++) {
            temp = new byte[info.getScanLineLength()];
            result.add(temp);
        }
        int jj;
        int totalPoints;

        final int nComp = (info.colorType == COLORTYPE_PALETTE) ? 1 : info.getNComp();

        final int xLeft = info.width % 8;
        final int yLeft = info.height % 8;

        final int[] furtherX = new int[7];
        final int[] furtherY = new int[7];
        if (xLeft != 0) {
            furtherX[0] = 1;
            furtherX[1] = (xLeft + 3) >> 3;
            furtherX[2] = (xLeft + 3) >> 2;
            furtherX[3] = ((xLeft + 1) >> 2);
            furtherX[4] = ((xLeft + 1) >> 1);
            furtherX[5] = (xLeft >> 1);
            furtherX[6] = xLeft;
        }

        if (yLeft != 0) {
            furtherY[0] = 1;
            furtherY[1] = 1;
            furtherY[2] = (yLeft + 3) >> 3;
            furtherY[3] = (yLeft + 3) >> 2;
            furtherY[4] = ((yLeft + 1) >> 2);
            furtherY[5] = ((yLeft + 1) >> 1);
            furtherY[6] = (yLeft >> 1);
        }

        // 7 further images
        final int[] totalCols = new int[]{1, 1, 2, 2, 4, 4, 8};
        final int[] totalRows = new int[]{1, 1, 1, 2, 2, 4, 4};
        int p = 0;
        final int[] startScans = new int[]{0, 0, 4, 0, 2, 0, 1};
        final int[] countScans = new int[]{8, 8, 8, 4, 4, 2, 2};
        final int[] starts = new int[]{0, 4, 0, 2, 0, 1, 0};
        final int[] counts = new int[]{8, 8, 4, 4, 2, 2, 1};

        byte[] pixels = new byte[info.bps * nComp / 8];
        final int pixLen = info.bps * nComp;

        for (int i = 0; i < 7; i++) {
            jj = (info.height >> 3) * totalRows[i] + furtherY[i];
            totalPoints = (info.width >> 3) * totalCols[i] + furtherX[i];

            for (int j = 0; totalPoints > 0 && j < jj; j++) {
                final byte[] interScan = scanList.get(p++);
                final ByteBuffer buffer = ByteBuffer.wrap(interScan);
                final BitReader reader = new BitReader(interScan);
                final byte[] imgScan = result.get(startScans[i]);
                int pixel;

                switch (i) {
                    case 6:
                        System.arraycopy(interScan, 0, imgScan, 0, interScan.length);
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:

                        // depending on number of bits, we read different number of bits
                        int x = starts[i];
                        if (info.bps < 8) {
                            for (int z = 0; z < totalPoints; z++) {
                                pixel = reader.readBits(pixLen);
                                fillBits(imgScan, x, pixel, pixLen);
                                x += counts[i];
                            }
                        } else {
                            for (int z = 0; z < totalPoints; z++) {
                                buffer.get(pixels);
                                System.arraycopy(pixels, 0, imgScan, x * pixels.length, pixels.length);
                                x += counts[i];
                            }
                        }
                        break;
                    default:
                        break;
                }
                startScans[i] += countScans[i];
            }
        }
        return result;
    }


    /**
     * Writes a pixel of pixLen bits into position x of a packed scan line.
     */
    private static void fillBits(final byte[] imgScan, final int x, final int pixel, final int pixLen) {
        if (pixLen == 8) {
            imgScan[x] = (byte) pixel;
            return;
        }

        final int bp = (x * pixLen) >> 3;
        final int current = imgScan[bp] & 0xff;
        final int bitPos = (x * pixLen) % 8;
        final int rightShift = 8 - bitPos;
        final int leftShift = rightShift - (pixLen);
        imgScan[bp] = (byte) (((current >> rightShift) << rightShift) | (pixel << (leftShift)) | (current & LEFTVALUES[leftShift]));
    }

    private static BufferedImage getImageFromList(final List<byte[]> scanList, final Info info) {

        switch (info.colorType) {
            case COLORTYPE_GRAY:
            case COLORTYPE_GRAYALPHA:
                return getGrayImage(scanList, info);
            case COLORTYPE_RGB:
            case COLORTYPE_RGBALPHA:
                return getRGBImage(scanList, info);
            case COLORTYPE_PALETTE:
                return getPaletteImage(scanList, info);
            default:
                return null;
        }
    }

    private static BufferedImage getPaletteImage(final List<byte[]> scanList, final Info info) {
        final int width = info.width;
        final int height = info.height;
        final int bps = info.bps;
        final BufferedImage img;
        byte[] imgData;
        int p = 0;

        final int scanLine = ((width * bps) + 7) / 8;
        final IndexColorModel cm;
        if (info.trnsData == null) {
            cm = new IndexColorModel(bps, info.rr.length, info.rr, info.gg, info.bb);
        } else {
            final byte[] aa = new byte[info.rr.length];
            Arrays.fill(aa, (byte) 255);
            System.arraycopy(info.trnsData, 0, aa, 0, Math.min(info.rr.length, info.trnsData.length));
            cm = new IndexColorModel(bps, info.rr.length, info.rr, info.gg, info.bb, aa);
        }

        switch (bps) {
            case 1:
            case 2:
            case 4:
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);
                imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();


                for (final byte[] scan : scanList) {
                    System.arraycopy(scan, 0, imgData, p * scanLine, scanLine);
                    p++;
                }
                return img;
            case 8:
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
                imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();


                for (final byte[] scan : scanList) {
                    System.arraycopy(scan, 0, imgData, p * scanLine, scanLine);
                    p++;
                }
                return img;
            default:
        }
        return null;
    }

    private static BufferedImage getRGBImage(final List<byte[]> scanList, final Info info) {
        final int width = info.width;
        final int height = info.height;
        final int bps = info.bps;
        final BufferedImage img;
        byte[] imgData;
        int p = 0;

        final int nComp = info.getNComp();
        final int scanLen = width * nComp;

        if (info.colorType == COLORTYPE_RGB) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        } else {
            img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        }

        imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

        if (bps == 8) {
            for (final byte[] scan : scanList) {
                System.arraycopy(scan, 0, imgData, p * scanLen, scanLen);
                p++;
            }
        } else {
            for (final byte[] scan : scanList) {
                int k = 0;
                final byte[] curScan = new byte[scanLen];
                for (int j = 0; j < curScan.length; j++) {
                    curScan[j] = scan[k++];
                    k++;
                }
                System.arraycopy(curScan, 0, imgData, p * scanLen, scanLen);
                p++;
            }
        }

        p = 0;
        if (info.colorType == COLORTYPE_RGB) {//convert to image color

            if (info.cs != null) {
                float[] rgb = new float[3];
                for (int i = 0; i < imgData.length; i += 3) {
                    rgb[0] = (imgData[i] & 0xff) / 255f;
                    rgb[1] = (imgData[i + 1] & 0xff) / 255f;
                    rgb[2] = (imgData[i + 2] & 0xff) / 255f;
                    rgb = info.cs.toRGB(rgb);
                    imgData[i] = (byte) (rgb[0] * 255);
                    imgData[i + 1] = (byte) (rgb[1] * 255);
                    imgData[i + 2] = (byte) (rgb[2] * 255);
                }
            }

            //convert to image color
            for (; p < imgData.length; p += 3) {
                final byte t0 = imgData[p];
                imgData[p] = imgData[p + 2];
                imgData[p + 2] = t0;
            }
        } else {
            if (info.cs != null) {
                float[] rgb = new float[3];
                for (int i = 0; i < imgData.length; i += 4) {
                    rgb[0] = (imgData[i] & 0xff) / 255f;
                    rgb[1] = (imgData[i + 1] & 0xff) / 255f;
                    rgb[2] = (imgData[i + 2] & 0xff) / 255f;
                    rgb = info.cs.toRGB(rgb);
                    imgData[i] = (byte) (rgb[0] * 255);
                    imgData[i + 1] = (byte) (rgb[1] * 255);
                    imgData[i + 2] = (byte) (rgb[2] * 255);
                }
            }

            //convert alpha & to image color
            int alpha, r, g, b;
            for (; p < imgData.length; p += 4) {
                r = imgData[p];
                g = imgData[p + 1];
                b = imgData[p + 2];
                alpha = imgData[p + 3];

                imgData[p] = (byte) alpha;
                imgData[p + 1] = (byte) b;
                imgData[p + 2] = (byte) g;
                imgData[p + 3] = (byte) r;
            }
        }
        return img;
    }

    private static BufferedImage getGrayImage(final List<byte[]> scanList, final Info info) {
        final int width = info.width;
        final int height = info.height;
        final int bps = info.bps;
        final BufferedImage img;
        byte[] imgData;
        short[] imgDataShort;
        int p = 0;


        int j, k, i;
        byte alpha;
        final int nComp = info.getNComp();
        final int scanLine = ((width * bps * nComp) + 7) / 8;

        final byte[] bits2Pal = {0, 85, (byte) 170, (byte) 255};
        final byte[] bits4Pal = {0, 17, 34, 51, 68, 85, 102, 119, (byte) 136, (byte) 153, (byte) 170, (byte) 187, (byte) 204, (byte) 221, (byte) 238, (byte) 255};
        final IndexColorModel cm;


        switch (nComp == 2 ? 8 : bps) { // gray with alpha, 8 or 16 bits, takes the 8-bit branch
            case 1:
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                for (final byte[] scan : scanList) {
                    System.arraycopy(scan, 0, imgData, p * scanLine, scanLine);
                    p++;
                }

                return img;
            case 2:
                cm = new IndexColorModel(2, 4, bits2Pal, bits2Pal, bits2Pal);
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);
                imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                for (final byte[] scan : scanList) {
                    System.arraycopy(scan, 0, imgData, p * scanLine, scanLine);
                    p++;
                }
                return img;
            case 4:
                cm = new IndexColorModel(4, 16, bits4Pal, bits4Pal, bits4Pal);
                img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, cm);
                imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                for (final byte[] scan : scanList) {
                    System.arraycopy(scan, 0, imgData, p * scanLine, scanLine);
                    p++;
                }
                return img;
            case 8:
                if (info.getNComp() == 2) { // Gray with alpha
                    img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
                    imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                    for (final byte[] scan : scanList) {
                        k = 0;
                        for (j = 0; j < width; j++) {
                            i = scan[k]; // the whole sample at 8 bits, its high byte at 16
                            alpha = scan[k + bps / 8];
                            k += bps / 4;

                            imgData[p++] = alpha;
                            imgData[p++] = (byte) i;
                            imgData[p++] = (byte) i;
                            imgData[p++] = (byte) i;
                        }
                    }
                } else {
                    img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                    imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                    for (final byte[] scan : scanList) {
                        System.arraycopy(scan, 0, imgData, p * scanLine, scanLine);
                        p++;
                    }

                    if (info.cs != null) {
                        float[] rgb = new float[1];
                        for (i = 0; i < imgData.length; i++) {
                            rgb[0] = (imgData[i] & 0xff) / 255f;
                            rgb = info.cs.toRGB(rgb);
                            imgData[i] = (byte) (rgb[0] * 255);
                        }
                    }
                }
                return img;
            case 16:
                img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                imgDataShort = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();

                for (final byte[] scan : scanList) {
                    k = 0;
                    for (int j2 = 0; j2 < width; j2++) {
                        imgDataShort[p++] = (short) (((scan[k++] & 0xff) << 8) | (scan[k++] & 0xff));
                    }
                }
                return img;
            default:
                return null;
        }
    }

    /**
     * Reverses the PNG filter of the given type on a scan line in place.
     */
    private static void filterBytes(final int mode, final byte[] curScan, final byte[] prevScan, final int width, final int nComp) {
        int i, j, left, up, upLeft, pr, pa, pb, pc, p, raw, off, prevOff;

        switch (mode) {
            case 1:
                for (i = 0; i < width; i++) {
                    for (j = 0; j < nComp; j++) {
                        off = j + (i * nComp);
                        prevOff = j + ((i - 1) * nComp);
                        left = (i == 0) ? 0 : (curScan[prevOff] & 0xff);
                        raw = (curScan[off] & 0xff);
                        curScan[off] = (byte) ((left + raw) & 0xff);
                    }
                }
                break;
            case 2:

                for (i = 0; i < width; i++) {
                    for (j = 0; j < nComp; j++) {
                        off = j + (i * nComp);
                        raw = (curScan[off] & 0xff);
                        up = (prevScan != null) ? (prevScan[off] & 0xff) : 0;
                        curScan[off] = (byte) ((raw + up) & 0xff);
                    }
                }
                break;
            case 3:
                for (i = 0; i < width; i++) {
                    for (j = 0; j < nComp; j++) {
                        off = j + (i * nComp);
                        raw = (curScan[off] & 0xff);
                        prevOff = j + ((i - 1) * nComp);
                        left = (i == 0) ? 0 : (curScan[prevOff] & 0xff);
                        up = (prevScan != null) ? (prevScan[off] & 0xff) : 0;
                        curScan[off] = (byte) ((raw + ((left + up) >> 1)) & 0xff);
                    }
                }

                break;
            case 4:
                if (prevScan != null) {
                    for (i = 0; i < width; i++) {
                        for (j = 0; j < nComp; j++) {

                            off = j + (i * nComp);
                            raw = (curScan[off] & 0xff);
                            prevOff = j + ((i - 1) * nComp);
                            left = (i == 0) ? 0 : (curScan[prevOff] & 0xff);
                            up = (prevScan[off] & 0xff);
                            upLeft = (i == 0) ? 0 : (prevScan[prevOff] & 0xff);

                            p = left + up - upLeft;
                            pa = Math.abs(p - left);
                            pb = Math.abs(p - up);
                            pc = Math.abs(p - upLeft);

                            if (pa <= pb && pa <= pc) {
                                pr = left;
                            } else if (pb <= pc) {
                                pr = up;
                            } else {
                                pr = upLeft;
                            }

                            curScan[off] = (byte) ((raw + pr) & 0xff);
                        }
                    }
                } else {
                    for (i = 0; i < width; i++) {
                        for (j = 0; j < nComp; j++) {
                            off = j + (i * nComp);
                            prevOff = j + ((i - 1) * nComp);
                            left = (i == 0) ? 0 : (curScan[prevOff] & 0xff);
                            raw = (curScan[off] & 0xff);
                            curScan[off] = (byte) ((left + raw) & 0xff);
                        }
                    }
                }

                break;
            default:
                break;
        }


    }

    private static int findNullIndex(final byte[] temp) {
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] == '\u0000') {
                return i;
            }
        }
        return -1;
    }

}
