/*
 * Decodes an SGI image from a byte array or a file into a BufferedImage, reading every header
 * value big-endian through a DataReader. decodeData checks the magic number and reads the fixed
 * header. It then fills one byte array with the samples, either verbatim or by run-length decoding
 * each scanline. The array is planar: all scanlines of the first channel come first, then the next
 * channel, each stored bottom row first. The per-channel builders flip the rows and merge the
 * channels into gray, RGB or ARGB pixels. 16-bit samples are cut to their high byte before that
 * step.
 */
package com.fenrevia.image.sgi;

import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.ToolARGB;
import com.fenrevia.image.ToolGray;
import com.fenrevia.image.ToolRGB;
import com.fenrevia.image.Tooler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class SgiDecoder extends JDeliImage {
    /**
     * Set by each read call and closed once decoding returns; the next read replaces it.
     */
    private DataReader reader;

    public BufferedImage read(final byte[] data) throws IOException {
        reader = new DataByteBig(data);
                
        BufferedImage img = decodeData(reader);
        reader.close();
        
        return img;
    }
    
    public BufferedImage read(final File file) throws IOException {
        reader = new DataFileBig(file);
                
        BufferedImage img = decodeData(reader);
        reader.close();
        
        return img;
    }
    

    private static BufferedImage decodeData(final DataReader reader) throws IOException {
        if (reader.getU16() != 0x01DA) {
            throw new IOException("Invalid SGI Image");
        }
        // A storage format of 1 means run-length encoded scanlines; any other value is read as raw
        // samples.
        final int format = reader.getU8();
        final int bpc = reader.getU8();

        reader.getU16();//dimension
        final int width = reader.getU16();
        final int height = reader.getU16();
        final int nComp = reader.getU16();

        reader.getU32();//min;
        reader.getU32();//max;
        // 4 byte gap and 80 byte image name
        reader.skip(84);

        final int colorMapID = reader.getU32();//colorMapID;

        // Skipping these bytes completes a 512-byte header (2+1+1+2+2+2+2+4+4+84+4+404), so raw
        // samples begin right after it.
        reader.skip(404);

        // With a channel count other than 1, 3 or 4, a normal colour map yields null and any other
        // colour map yields an IOException.
        if (nComp != 1 && nComp != 3 && nComp != 4) {
            if (colorMapID != CMAP_NORMAL) {
                throw new IOException("SGI colormap " + colorMapID + " support is not added yet");
            }
            return null;
        }

        // Computed as a long, so a header such as 65535 x 65535 x 4 channels at 2 bytes each is
        // rejected instead of overflowing into a small array size.
        final long dataLen = (long) bpc * nComp * width * height;
        if (dataLen > Integer.MAX_VALUE) {
            throw new IOException("Invalid SGI Image");
        }

        final byte[] data = new byte[(int) dataLen];

        final int scanLen = bpc * width;

        if (format == 1) {
            readFormatOneData(reader, height, nComp, data, scanLen, bpc);

        } else {
            reader.read(data);
        }

        if (bpc == 2) { // keep the high byte of each big-endian sample
            for (int i = 0; i < data.length / 2; i++) {
                // Compacting in place works because index 2i is never below i. For example, 0x12
                // 0x34 0x56 0x78 becomes 0x12 0x56. The first half then holds width-byte
                // scanlines, which is why width is passed as scanLen below.
                data[i] = data[2 * i];
            }
        }

        if (colorMapID != CMAP_NORMAL) {
            throw new IOException("SGI colormap " + colorMapID + " support is not added yet");
        }

        switch (nComp) {
            case 1:
                return getImageForCase1(width, height, width, data);
            case 3:
                return getImageForCase3(width, height, width, data);
            case 4:
                return getImageForCase4(width, height, width, data);
            default:
                break;
        }
        return null;
    }

    private static BufferedImage getImageForCase4(final int width, final int height, final int scanLen, final byte[] data) {
        final Tooler tool = new ToolARGB(width, height);

        int r, g, b, a;

        final int cLen = (scanLen * height);
        final int cLen2 = ((scanLen * height) * 2);
        final int cLen3 = ((scanLen * height) * 3);
        int t;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Row i of the image comes from stored row height-1-i. Each channel plane lies
                // scanLen*height bytes after the previous one.
                t = (((height - i - 1) * scanLen) + j);
                r = data[t] & 0xFF;
                g = data[cLen + t] & 0xFF;
                b = data[cLen2 + t] & 0xFF;
                a = data[cLen3 + t] & 0xFF;
                
                tool.set(j, i, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return tool.getBufferedImage();

    }

    private static BufferedImage getImageForCase3(final int width, final int height, final int scanLen, final byte[] data) {
        final int cLen = scanLen * height;
        final int cLen2 = scanLen * height * 2;
        final Tooler tool = new ToolRGB(width, height);
        int r, g, b;
        int t;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                t = (height - i - 1) * scanLen + j;
                r = data[t] & 0xFF;
                g = data[cLen + t] & 0xFF;
                b = data[cLen2 + t] & 0xFF;

                tool.set(j, i, (r << 16) | (g << 8) | b);
            }
        }
        return tool.getBufferedImage();
    }

    private static BufferedImage getImageForCase1(int width, int height, int scanLen, byte[] data) {
        final Tooler tool = new ToolGray(width, height);
        int r;
        int t;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                t = (height - i - 1) * scanLen + j;
                r = data[t] & 0xFF;
                tool.set(j, i, r);
            }
        }

        return tool.getBufferedImage();
    }

    /**
     * Reads the offset table and then the length table, each holding nComp x height values in
     * channel-major order. It then decodes each scanline from its absolute offset into the next
     * scanLen bytes of data, which gives the same planar layout as raw storage.
     */
    private static void readFormatOneData(final DataReader reader, final int height, final int nComp, final byte[] data, final int scanLen, final int bpc) throws IOException {
        int off;
        int len;
        int p;
        final int[][] offsets = new int[nComp][height];
        final int[][] lengths = new int[nComp][height];

        for (int i = 0; i < nComp; i++) {
            for (int j = 0; j < height; j++) {
                offsets[i][j] = reader.getU32();
            }
        }

        for (int i = 0; i < nComp; i++) {
            for (int j = 0; j < height; j++) {
                lengths[i][j] = reader.getU32();
            }
        }
        p = 0;
        for (int n = 0; n < nComp; n++) {
            for (int h = 0; h < height; h++) {

                off = offsets[n][h];
                len = lengths[n][h];
                // A length with its top bit set reads back as a negative int.
                if (len < 0) {
                    throw new IOException("Invalid SGI Image");
                }

                // a scanline can never consume more than two input bytes per output byte plus one packet
                final byte[] temp = new byte[(int) Math.min(len, 2L * scanLen + 2)];
                reader.moveTo(off);

                reader.read(temp);
                final byte[] t2 = new byte[scanLen];

                decodeRLE(temp, t2, bpc);

                System.arraycopy(t2, 0, data, p, scanLen);
                p = p + scanLen;

            }
        }
    }

    
    /**
     * Packets and counts are in samples of bpc bytes; a 2-byte packet header has its count in the low byte.
     */
    private static void decodeRLE(final byte[] input, final byte[] output, final int bpc) {
        int p = 0;
        int q = 0;
        int pix;
        int c;
        try {
            // Each packet skips bpc-1 header bytes and then reads a count byte. The low 7 bits
            // count samples, and 0 ends the line. With the high bit set, count samples are copied
            // literally; with it clear, the next sample is repeated count times. With bpc 1, the
            // bytes 83 a b c 02 d 00 decode to a b c d d.
            while (true) {
                p += bpc - 1;
                pix = input[p++]&0xFF;

                c = pix & 0x7F;
                if (c == 0) {
                    return;
                }
                if ((pix & 0x80) != 0) {
                    c *= bpc;
                    while (c-- != 0) {
                        output[q++] = input[p++];
                    }
                } else {
                    while (c-- > 0) {
                        for (int k = 0; k < bpc; k++) {
                            output[q++] = input[p + k];
                        }
                    }
                    p += bpc;
                }
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            // Running off either array stops decoding; output bytes not yet written keep their
            // initial zero.
            System.err.println("invalid run length encoding in SGI stream" + e.getMessage());
        }
    }
    
    /**
     * Colour map ID for ordinary pixel data; decodeData rejects every other ID.
     */
    private static final int CMAP_NORMAL=0;

    
    
}
