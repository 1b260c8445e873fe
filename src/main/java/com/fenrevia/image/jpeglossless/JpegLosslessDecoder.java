package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.jpeg.Component;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A short optimized Jpeg Lossless Decoder class that takes a Jpeg image and extracting it as a raw pixel array data (rawPIX)
 * which is then converted into a BufferedImage.
 * <p>
 * (NOTE: Best reference for this class would be Jpeg Lossless Specification ISO/IEC 10918-1)
 */
public class JpegLosslessDecoder extends JDeliImage {

    /**
     * huffTab holds, per table, the 256-entry first level plus up to 49 sub-tables of 256 entries.
     */
    private static final int MAX_HTREE = 50;
    private static final int MSB = 0x80000000;

    //Contains the image data
    private DataReader reader;

    //Contains Information Relative to Frame Data
    private Frame frame;

    //Contains Information Relative to Huffman Table
    private HTable hTable;

    //Contains Information about quantization table
    private QTable qTable;

    //Contains Information about scanning
    private ScanInfo scan;

    // table data for hufffman Coded data
    private final int[][][] huffTab;

    // table of inverse DCT of size inputs times selection blocks
    private final int[] sIDCT;

    // No of Block
    private final int[] nBlock;

    //table for describing The AC coding table
    private final int[][] acTab;

    //table for describing DC coding table
    private final int[][] dcTab;

    // quantization Table
    private final int[][] qTab;

    //set for the first MCU after a restart
    private boolean isRestart;
    //Used for Marker
    private int marker;
    //bit position at which a marker was found, 0 if none
    private int mIndex;
    // Number of Components
    private int nComp;
    //No of Interval Restart
    private int interRestart;
    // predictor selection (Ss)
    private int selection;
    // Stores the width of the image
    private int iw;
    // Stores the height of the image
    private int ih;

    //mask applied to samples, depends on precision
    private int mask;
    //Holds Location of X
    private int xLoc;
    //Holds Location of Y
    private int yLoc;

    //holds sample data for Greyscale
    private int[] samples;

    //holds sample data for RGB (Red)
    private int[] samplesR;
    //holds sample data for RGB Green
    private int[] samplesG;
    //holds sample data for RGB Blue
    private int[] samplesB;

    private static final int[] POINTERS = {
            0, 5, 40, 16, 45, 2, 7, 42, 21, 56, 8, 61, 18, 47, 1, 4,
            41, 23, 58, 13, 32, 24, 37, 10, 63, 17, 44, 3, 6, 43, 20, 57,
            15, 34, 29, 48, 53, 26, 39, 9, 60, 19, 46, 22, 59, 12, 33, 31,
            50, 55, 25, 36, 11, 62, 14, 35, 28, 49, 52, 27, 38, 30, 51, 54};

    private static final int[] FIXED = {
            0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42,
            3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18, 24, 31, 40, 44, 53,
            10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60,
            21, 34, 37, 47, 50, 56, 59, 61, 35, 36, 48, 49, 57, 58, 62, 63};

    public JpegLosslessDecoder() {
        //initialize variables inhere
        huffTab = new int[4][2][MAX_HTREE * 256];
        sIDCT = new int[64]; // table for inverse DCT
        nBlock = new int[10]; //no of blocks per component
        acTab = new int[10][]; //the AC coding table
        dcTab = new int[10][]; //the DC coding table
        qTab = new int[10][];  //holds quantization Table
    }

    /**
     * function that decodes jpeglossless image stream encoded using Jpeg lossless Encoding Technique.
     *
     * @param imageData byte array from where data is going to be read for jpeglossless decoding
     *
     * @return `BufferedImage` from imageData
     *
     * @throws IOException if imageData is corrupted or cannot be read
     */
    public BufferedImage read(final byte[] imageData) throws IOException {
        reader = new DataByteBig(imageData);
        return readImage();
    }

    /**
     * function that decodes jpeglossless image stream encoded using Jpeg lossless Encoding Technique.
     *
     * @param imageFile `File` file from where data is going to be read for jpeglossless decoding
     *
     * @return `BufferedImage` from imageFile
     *
     * @throws IOException if imageFile is corrupted or cannot be read
     */
    public BufferedImage read(final File imageFile) throws IOException {
        reader = new DataFileBig(imageFile);
        BufferedImage img = readImage();
        reader.close();
        return img;
    }

    /**
     * @return The JpegLossless Image that was read from reader
     *
     * @throws IOException if reader contains corrupted data
     */
    private BufferedImage readImage() throws IOException {
        frame = new Frame();
        scan = new ScanInfo();
        qTable = new QTable();
        hTable = new HTable();
        interRestart = 0; // set again only by this image's DRI marker
        // Clears a marker left pending by an earlier decode, so it cannot end this image's first
        // MCU.
        mIndex = 0;

        //decode raw rawPIX into array
        final int[][] decoded = getRawPixelArray();

        final int width = frame.width;
        final int height = frame.height;

        // nComp comes from the scan header. Counts other than 1 or 3, or one component at a
        // precision other than 8, 12 or 16, give null.
        if (nComp == 1) {
            switch (frame.precision) {
                case 8:
                    return toGray8(decoded, width, height);
                case 12:
                    return toGray12(decoded, width, height);
                case 16:
                    return toGray16(decoded, width, height);
            }
        }

        if (nComp == 3) {
            return toRGB8(decoded, width, height, frame.precision - 8);
        }

        return null;
    }

    /** create a 16 bit grey image from decoded grey samples
     *
     * @param width int indicating width
     * @param height int indicating height
     * @param decoded int[][] decoded from pixels for example from getRawPixelArray()
     * @return BufferedImage created
     */
    private static BufferedImage toGray16(final int[][] decoded, final int width, final int height) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);

        final short[] imageBuffer = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < imageBuffer.length; i++) {
            // The short cast keeps the low 16 bits; the unsigned raster reads values above 32767
            // back unsigned.
            imageBuffer[i] = (short) decoded[0][i];
        }

        return image;
    }

    /**
     * create a 12 bit grey image from decoded grey samples, scaled up to 16 bits
     *
     * @param width int indicating width
     * @param height int indicating height
     * @param decoded int[][] decoded from pixels for example from getRawPixelArray()
     * @return BufferedImage created
     */
    private static BufferedImage toGray12(final int[][] decoded, final int width, final int height) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);

        final short[] imageBuffer = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < imageBuffer.length; i++) {
            // Scales 12-bit samples to the 16-bit range: 0xfff becomes 0xfff0.
            imageBuffer[i] = (short) (decoded[0][i] << 4);
        }
        return image;
    }

    /**
     * create a 8 bit grey image from decoded grey samples
     *
     * @param width int indicating width
     * @param height int indicating height
     * @param decoded int[][] decoded from pixels for example from getRawPixelArray()
     * @return BufferedImage created
     */
    private static BufferedImage toGray8(final int[][] decoded, final int width, final int height) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

        final byte[] imageBuffer = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < imageBuffer.length; i++) {
            imageBuffer[i] = (byte) decoded[0][i];
        }
        return image;
    }

    /**
     * create a 24 bit RGB image from decoded RGB samples, keeping the high 8 bits of each
     *
     * @param width int indicating width
     * @param height int indicating height
     * @param decoded int[][] decoded from pixels for example from getRawPixelArray()
     * @param shift bits to drop from each sample: precision minus 8
     * @return BufferedImage created
     */
    private static BufferedImage toRGB8(final int[][] decoded, final int width, final int height, final int shift) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        final int[] imageBuffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < imageBuffer.length; i++) {
            // shift is 0 at 8-bit precision and 4 at 12-bit, so 0xfff becomes 0xff.
            imageBuffer[i] = (decoded[0][i] >> shift) << 16 | (decoded[1][i] >> shift) << 8 | decoded[2][i] >> shift;
        }

        return image;
    }

    /**
     * read the image data and convert huffman encoded data into array of {@code int} data, that constitutes the image
     *
     * @return An 2D Array that holds raw pixel data.
     *
     * @throws IOException if data stream is corrupted
     */
    private int[][] getRawPixelArray() throws IOException {

        int sampleCount = 0;
        int current = 0;
        int[][] output;
        final int[] pred = new int[10];

        xLoc = 0;
        yLoc = 0;

        current = reader.getU16(); //Reads 16 bits two bytes
        if (current != 0xffd8) {
            throw new IOException("Not a JPEG file");
        }

        current = reader.getU16();
        // Handles segments until a frame marker: 0xffcX values other than 0xffc4, which is the
        // Huffman table marker.
        while ((current >> 4 != 0xffc) || (current == 0xffc4)) {
            readMarker(current);
            current = reader.getU16();
        }

        // Frame markers above 0xffc7 are rejected here.
        if (current < 0xffc0 || current > 0xffc7) {
            throw new IOException("Arithmetic Decoding is not supported yet");
        }

        frame.read(reader);
        current = reader.getU16();
        while (true) {
            if (current == 0xffda) {
                break;
            }
            readMarker(current);
            current = reader.getU16();
        }

        int precision = frame.precision;
        // Any precision other than 8 keeps 16 bits, so 12-bit samples are not cut to 12 bits.
        mask = (precision == 8) ? 0xff : 0xffff;    // Loads mask data from precision (8,12,16 as 2^8 - 2^16 -1)

        final Sampler[] components = frame.getSamples();  // sampling factors and quantization table per component id
        scan.read(reader);

        nComp = scan.nComp; //No of colors
        // In a lossless scan, the spectral start field carries the predictor selection, 1 to 7.
        selection = scan.spectralStart; //storing Ss

        final Component[] scanComps = scan.components;
        final int[][] quantTables = qTable.qTables;
        // Scan components refer to frame components by id. Each one takes its DC table from class
        // 0 and its AC table from class 1.
        for (int i = 0; i < nComp; i++) {
            final int compN = scanComps[i].lsComp;
            qTab[i] = quantTables[components[compN].qt];
            nBlock[i] = components[compN].v * components[compN].h;
            dcTab[i] = huffTab[scanComps[i].lsDC][0];
            acTab[i] = huffTab[scanComps[i].lsAC][1];
        }

        output = new int[nComp][];

        iw = frame.width; //Width of the image
        ih = frame.height; //Height of the image

        // Guards the int sample array size. For example, 65535 * 65535 does not fit in an int.
        if (iw <= 0 || ih <= 0 || (long) iw * ih > Integer.MAX_VALUE) {
            throw new IOException("Invalid Jpeg image dimensions");
        }

        if (nComp == 1) {
            samples = new int[iw * ih];
            output[0] = samples;
        } else {

            output[0] = samplesR = new int[iw * ih]; //Red
            output[1] = samplesG = new int[iw * ih]; // Green
            output[2] = samplesB = new int[iw * ih]; // Blue
        }

        sampleCount++;

        // decode restart intervals until no further RST marker follows
        while (true) {

            // One-element arrays let the helper methods update the bit buffer state. Both are
            // reset per restart interval, since each interval starts on a byte boundary.
            final int[] idx = {0}; //bit position within the buffered bits

            final int[] n = {0}; //buffered bits
            // Default predictor is 2^(precision-1), for example 128 at 8 bits.
            Arrays.fill(pred, 1 << (precision - 1));

            if (interRestart == 0) {
                // Without restart intervals, decoding stops at the first marker or when every
                // pixel has been written.
                while (((current = decodeNComp(pred, n, idx)) == 0)) {
                    if (xLoc >= iw || yLoc >= ih) {
                        break;
                    }
                    output(pred);
                }
                break;
            }

            for (int mcuNum = 0; mcuNum < interRestart; mcuNum++) {
                // The first MCU of each interval uses the default predictor instead of
                // neighbouring samples.
                isRestart = (mcuNum == 0);
                current = decodeNComp(pred, n, idx);
                output(pred);
                if (current != 0) {
                    break;
                }
            }

            // The decoder may already have read the marker while filling its bit buffer; otherwise
            // it is the next two bytes.
            if (current == 0) {
                if (mIndex != 0) {
                    current = 0xff00 | marker;
                    mIndex = 0;
                } else {
                    current = reader.getU16();
                }
            }

            // Only RST0 to RST7 start another interval; any other value ends the scan.
            if (current < 0xffd0 || current > 0xffd7) {
                break;
            }
        }

        // The line count segment after the scan is read and its value discarded.
        if (current == 0xffdc && sampleCount == 1) {
            readNumber();
            current = reader.getU16();
        }
        return output;
    }

    private void readMarker(int current) throws IOException {
        switch (current) {
            case 0xffc4:
                hTable.read(reader, huffTab);
                break;
            case 0xffcc:
                throw new IOException("Arithmetic Decoding is not supported yet");
            case 0xffdb:
                qTable.read(reader, FIXED);
                break;
            case 0xffdd:
                interRestart = readNumber();
                break;
            case 0xfffe:
                skipComment();
                break;
            default:
                // APPn segments are skipped by their length. Any other 0xffXX value is accepted
                // without reading a body, and a value not starting with 0xff fails.
                if (current >= 0xffe0 && current <= 0xffef) {
                    readApp();
                    break;
                } else if (current >> 8 == 0xff) {
                    break;
                }

                throw new IOException("Invalid Marker Found");
        }
    }

    /**
     * method to decode nComp data based on ls Type value
     *
     * @param pred array of integer Pred0, Pred1, Pred2 predicted values
     * @param n array holding the buffered bits
     * @param idx bit position within the buffered bits
     *
     * @return depending on the nComp, the respective color component is decoded using the decode1Comp or the decode3Comp functions.
     *
     * @throws IOException if stream is corrupted
     */
    private int decodeNComp(int[] pred, int[] n, int[] idx) throws IOException {
        switch (nComp) {
            case 1:
                return decode1Comp(pred, n, idx);
            case 3:
                return decode3Comp(pred, n, idx);
            default:
                break;
        }
        // -1 is nonzero, so the decode loops treat it like a marker and stop.
        return -1;
    }

    /**
     * method to decode 1 component of nComp data based on ls Type value
     *
     * @param pred array of integer Pred0, Pred1, Pred2 predicted values
     * @param n array holding the buffered bits
     * @param idx bit position within the buffered bits
     *
     * @return 0 on success, otherwise the marker found while decoding
     *
     * @throws IOException if stream is corrupted
     */
    private int decode1Comp(int[] pred, int[] n, int[] idx) throws IOException {
        final int[] dctab = dcTab[0];
        final int nBlocks = nBlock[0];

        if (isRestart) {
            isRestart = false;
            // Restart MCU: the predictor ignores neighbours and takes the default.
            pred[0] = 1 << (frame.precision - 1);
        } else {
            switch (selection) {
                case 2:
                    pred[0] = getPrevY(samples);
                    break;
                case 3:
                    pred[0] = getPrevXY(samples);
                    break;
                case 4:
                    pred[0] = getPrevX(samples) + getPrevY(samples) - getPrevXY(samples);
                    break;
                case 5:
                    // The arithmetic shift rounds toward minus infinity: -3 >> 1 is -2.
                    pred[0] = getPrevX(samples) + ((getPrevY(samples) - getPrevXY(samples)) >> 1);
                    break;
                case 6:
                    pred[0] = getPrevY(samples) + ((getPrevX(samples) - getPrevXY(samples)) >> 1);
                    break;
                case 7:
                    // The sum is taken in long so it cannot overflow before halving.
                    pred[0] = (int) (((long) getPrevX(samples) + getPrevY(samples)) / 2);
                    break;
                default:
                    pred[0] = getPrevX(samples);
                    break;
            }
        }

        // Differences accumulate in pred[0] for each of the h * v blocks; only the final value is
        // written by output.
        for (int i = 0; i < nBlocks; i++) {
            final int value = getHuffmanValue(dctab, n, idx);
            // Huffman values are 0 to 255, so anything at or above 0xff00 is a marker code.
            if (value >= 0xff00) {
                return value;
            }
            final int diff = getN(pred, value, n, idx);
            final int nrs = diff >> 8;
            // getN reports markers shifted left by 8, out of reach of any difference, which is at
            // most 32768 in size.
            if (nrs >= 0xffd0 && nrs <= 0xffd7) {
                return nrs;
            }
            pred[0] += diff;
        }

        return 0;
    }

    /**
     * Collects 16 bit huffman values, (using huffman table) decodes these values to its respective AC / DC values and stores it as actab values
     *
     * @param pred array of integer Pred0, Pred1, Pred2 predicted values
     * @param n array holding the buffered bits
     * @param idx bit position within the buffered bits
     *
     * @return 0 on success, otherwise the marker found while decoding
     *
     * @throws IOException if stream is corrupted
     */
    private int decode3Comp(int[] pred, int[] n, int[] idx) throws IOException {
        switch (selection) {
            case 2:
                pred[0] = getPrevY(samplesR);
                pred[1] = getPrevY(samplesG);
                pred[2] = getPrevY(samplesB);
                break;
            case 3:
                pred[0] = getPrevXY(samplesR);
                pred[1] = getPrevXY(samplesG);
                pred[2] = getPrevXY(samplesB);
                break;
            case 4:
                pred[0] = getPrevX(samplesR) + getPrevY(samplesR) - getPrevXY(samplesR);
                pred[1] = getPrevX(samplesG) + getPrevY(samplesG) - getPrevXY(samplesG);
                pred[2] = getPrevX(samplesB) + getPrevY(samplesB) - getPrevXY(samplesB);
                break;
            case 5:
                pred[0] = getPrevX(samplesR) + ((getPrevY(samplesR) - getPrevXY(samplesR)) >> 1);
                pred[1] = getPrevX(samplesG) + ((getPrevY(samplesG) - getPrevXY(samplesG)) >> 1);
                pred[2] = getPrevX(samplesB) + ((getPrevY(samplesB) - getPrevXY(samplesB)) >> 1);
                break;
            case 6:
                pred[0] = getPrevY(samplesR) + ((getPrevX(samplesR) - getPrevXY(samplesR)) >> 1);
                pred[1] = getPrevY(samplesG) + ((getPrevX(samplesG) - getPrevXY(samplesG)) >> 1);
                pred[2] = getPrevY(samplesB) + ((getPrevX(samplesB) - getPrevXY(samplesB)) >> 1);
                break;
            case 7:
                pred[0] = (int) ((getPrevX(samplesR) + (long) getPrevY(samplesR)) / 2);
                pred[1] = (int) ((getPrevX(samplesG) + (long) getPrevY(samplesG)) / 2);
                pred[2] = (int) ((getPrevX(samplesB) + (long) getPrevY(samplesB)) / 2);
                break;
            default:
                pred[0] = getPrevX(samplesR);
                pred[1] = getPrevX(samplesG);
                pred[2] = getPrevX(samplesB);
                break;
        }

        for (int ctrC = 0; ctrC < nComp; ctrC++) {
            final int[] qtab = qTab[ctrC];
            final int[] actab = acTab[ctrC];
            final int[] dctab = dcTab[ctrC];
            final int nBlocks = nBlock[ctrC];

            for (int i = 0; i < nBlocks; i++) {
                for (int k = 0; k < sIDCT.length; k++) {
                    sIDCT[k] = 0;
                }

                int value = getHuffmanValue(dctab, n, idx);
                if (value >= 0xff00) {
                    return value;
                }

                pred[ctrC] += getN(idx, value, n, idx);
                sIDCT[0] = pred[ctrC];
                sIDCT[0] *= qtab[0];

                for (int j = 1; j < 64; j++) {

                    if ((value = getHuffmanValue(actab, n, idx)) >= 0xff00) {
                        return value;
                    }

                    j += value >> 4;
                    if ((value & 0x0f) == 0) {
                        if ((value >> 4) == 0) {
                            break;
                        }
                        continue;
                    }

                    sIDCT[POINTERS[j]] = getN(idx, value & 0x0f, n, idx) * qtab[j];
                }
            }
        }
        return 0;
    }

    /**
     * This method reads 8bit of data from the reader and if it satisfies the conditions for calculating Huffman value it is then calculated
     *
     * @param htbl int[] representing huffman tables
     * @param n array holding the buffered bits
     * @param idx bit position within the buffered bits
     *
     * @return value decoded from huffmanTable
     *
     * @throws IOException If data is corrupted or unsuitable to decode
     */
    private int getHuffmanValue(final int[] htbl, final int[] n, final int[] idx) throws IOException {
        int i;
        int input;
        int bufferMask = 0xffff;

        // idx counts buffered bits below the 8-bit lookup window. With fewer than 8 available, one
        // more byte is shifted in first.
        if (idx[0] < 8) {
            n[0] <<= 8;
            input = reader.getU8();
            // 0xff followed by a non zero byte is a marker
            if (input == 0xff) {
                marker = reader.getU8();
                if (marker != 0) {
                    mIndex = 9;
                }
            }
            n[0] |= input;
        } else {
            idx[0] -= 8;
        }

        i = htbl[n[0] >> idx[0]];
        // Code longer than 8 bits: drop the 8 bits just used, load another byte and index the
        // sub-table named in the entry.
        if ((i & MSB) != 0) {
            if (mIndex != 0) {
                mIndex = 0;
                return 0xff00 | marker;
            }

            n[0] &= bufferMask >> (16 - idx[0]);
            n[0] <<= 8;
            input = reader.getU8();
            if (input == 0xff) {
                marker = reader.getU8();
                if (marker != 0) {
                    mIndex = 9;
                }
            }

            n[0] |= input;
            i = htbl[((i & 0xff) * 256) + (n[0] >> idx[0])];
            idx[0] += 8;
        }

        // Subtracts the code length from the bits buffered. The stored length is the full length,
        // which is why 8 was added for sub-table codes.
        idx[0] += (8 - (i >> 8));
        if (idx[0] < 0) {
            throw new IOException("Huffman decoding error");
        } else if (idx[0] < mIndex && !isEndPix()) {
            mIndex = 0;
            return 0xff00 | marker;
        }

        // Keeps only the idx bits not yet consumed.
        n[0] &= bufferMask >> (16 - idx[0]);

        return i & 0xff;
    }

    /**
     * reads nValue bits and converts them to a signed difference, 0 and 16 are handled as special cases.
     *
     * @param pred array whose first value decides the sign when nValue is 16.
     * @param nValue number of bits to read.
     * @param n array holding the buffered bits.
     * @param idx bit position within the buffered bits.
     *
     * @return the decoded difference, or the marker shifted left by 8 if a marker was reached.
     *
     * @throws IOException if stream is corrupted
     */
    private int getN(final int[] pred, final int nValue, final int[] n, final int[] idx) throws IOException {

        int nn;
        int i;

        int bufferMask = 0xffff;

        if (nValue == 0) {
            return 0;
        }

        // Category 16 reads no bits. Its sign follows pred[0]: -32768 when it is zero or positive.
        if (nValue == 16) {
            if (pred[0] >= 0) {
                return -32768;
            }
            return 32768;
        }

        // Up to 15 bits can be needed, so the buffer may need one or two more bytes.
        idx[0] -= nValue;

        if (idx[0] >= 0) {
            if (idx[0] < mIndex) {
                if (!isEndPix()) {
                    mIndex = 0;
                    return (0xff00 | marker) << 8;
                }
            }

            nn = n[0] >> idx[0];
            n[0] &= bufferMask >> (16 - idx[0]);
        } else {
            n[0] <<= 8;
            i = reader.getU8();
            if (i == 0xff) {
                marker = reader.getU8();
                if (marker != 0) {
                    mIndex = 9;
                }
            }

            n[0] |= i;
            idx[0] += 8;
            if (idx[0] < 0) {
                if (mIndex != 0) {
                    mIndex = 0;
                    return (0xff00 | marker) << 8;
                }

                n[0] <<= 8;
                i = reader.getU8();
                if (i == 0xff) {
                    marker = reader.getU8();
                    if (marker != 0) {
                        mIndex = 9;
                    }
                }

                n[0] |= i;
                idx[0] += 8;
            }

            if (idx[0] < 0) {
                throw new IOException("Decoding jpeglossless stream error");
            } else if (idx[0] < mIndex) {
                mIndex = 0;
                return (0xff00 | marker) << 8;
            }

            nn = n[0] >> idx[0];
            n[0] &= bufferMask >> (16 - idx[0]);
        }

        // A leading 0 bit means a negative difference. With 3 bits, 010 = 2 becomes 2 - 8 + 1 =
        // -5, while 101 stays 5.
        if (nn < (1 << (nValue - 1))) {
            nn += (-1 << nValue) + 1;
        }

        return nn;
    }

    /**
     * First column falls back to the sample above, and the first pixel to 2^(precision-1). The
     * mutual calls with getPrevY end because each one falls back only in the case the other
     * answers directly.
     */
    private int getPrevX(final int[] data) {
        if (xLoc > 0) {
            return data[yLoc * iw + xLoc - 1];
        } else if (yLoc > 0) {
            return getPrevY(data);
        }
        return 1 << (frame.precision - 1);
    }

    private int getPrevXY(final int[] data) {
        if (xLoc > 0 && yLoc > 0) {
            return data[(yLoc - 1) * iw + xLoc - 1];
        }
        return getPrevY(data);
    }

    private int getPrevY(final int[] data) {
        if (yLoc > 0) {
            return data[(yLoc - 1) * iw + xLoc];
        }
        return getPrevX(data);
    }

    /**
     * Markers reached while decoding this pixel do not cut it short.
     */
    private boolean isEndPix() {
        return xLoc == iw - 1 && yLoc == ih - 1;
    }

    /**
     * Stores the predicted values at the current pixel and moves to the next pixel.
     * Data is stored based on color serially {R,G,B}.
     *
     * @param arr Takes Pred0, Pred1, Pred2 as input.
     */
    private void output(final int[] arr) {
        if (nComp == 1) {
            outputSingle(arr);
        } else {
            outputRGB(arr);
        }
    }

    private void outputSingle(final int[] arr) {

        // Writes past the last pixel are ignored, so extra MCUs do not overrun the arrays.
        if (xLoc >= iw || yLoc >= ih) {
            return;
        }

        samples[yLoc * iw + xLoc] = arr[0] & mask;

        xLoc++;
        // Samples are stored in raster order, one row of iw at a time.
        if (xLoc >= iw) {
            yLoc++;
            xLoc = 0;
        }
    }

    private void outputRGB(final int[] arr) {

        if (xLoc >= iw || yLoc >= ih) {
            return;
        }

        samplesR[yLoc * iw + xLoc] = arr[0] & mask;
        samplesG[yLoc * iw + xLoc] = arr[1] & mask;
        samplesB[yLoc * iw + xLoc] = arr[2] & mask;

        xLoc++;
        if (xLoc >= iw) {
            yLoc++;
            xLoc = 0;
        }
    }

    /**
     * Skips an APPn segment
     *
     * @throws IOException if the data cannot be read
     */
    private void readApp() throws IOException {
        int i = 0;

        // The length counts its own two bytes, so a length of 2 skips nothing.
        int length = reader.getU16();
        i += 2;

        while (i < length) {
            reader.getU8();
            i++;
        }
    }

    /**
     * Skips a comment segment
     *
     * @throws IOException if the data cannot be read
     */
    private void skipComment() throws IOException {
        int i = 0;

        int length = reader.getU16();
        i += 2;

        while (i < length) {
            reader.getU8();
            i++;
        }
    }

    /**
     * Reads the 16 bit value of a segment with length 4
     *
     * @return the value read
     *
     * @throws IOException if the segment length is not 4 or the data cannot be read
     */
    private int readNumber() throws IOException {
        int length = reader.getU16();
        // 4 is the 2 length bytes plus the 2-byte value.
        if (length != 4) {
            throw new IOException("Invalid number symbol found");
        }

        return reader.getU16();
    }
}
