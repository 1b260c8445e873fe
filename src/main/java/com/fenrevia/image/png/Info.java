/*
 * Holds a PNG image's header fields with its filter bytes, interlace pass starts, transparency,
 * palette arrays and colour space, and derives from colour type and bit depth the samples per
 * pixel and the byte length of one scanline.
 */
package com.fenrevia.image.png;

import java.awt.color.ColorSpace;
import java.util.BitSet;

class Info {
    int width;
    int height;
    int bps;
    int colorType;
    int compression;
    int filter;
    int interlace;
    byte[] filters;
    final BitSet passStarts = new BitSet(); // first scan of each interlace pass
    byte compressionMethod;
    byte[] trnsData;
    byte[] rr;
    byte[] gg;
    byte[] bb;
    ColorSpace cs;

    public int getNComp() {
        switch (colorType) {
            case 3:
                return 3;
            case 0: // gray
                return 1;
            case 2: // RGB
                return 3;
            case 4: // grey Alpha
                return 2;
            case 6: // RGB Alpha
                return 4;
        }
        return 1;
    }

    /**
     * Rounds bits up to whole bytes: width 10, bps 4, type 2 gives (10*4*3+7)/8 = 15; a palette
     * pixel is a single index, so type 3 skips getNComp.
     */
    public int getScanLineLength() {
        if (colorType == 3) {
            return (width * bps + 7) / 8;
        }
        return (width * bps * getNComp() + 7) / 8;
    }

    @Override
    public String toString() {
        return "Info{" + "width=" + width + ", height=" + height + ", bps=" + bps + ", colorType=" + colorType + ", compression=" + compression + ", filter=" + filter + ", interlace=" + interlace + '}';
    }
}
