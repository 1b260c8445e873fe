package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataReader;

import java.io.IOException;

/**
 * Huffman Table read From the Image
 */
class HTable {

    /**
     * Stores number lengths for each code in the range of [0 - 16]
     * <p>
     * (More Info: Jpeg Lossless Specification)
     */
    private final int[][][] l;

    /**
     * Stores Vij values (More Info: Jpeg Lossless Specification)
     */
    private final int[][][][] v;

    /**
     * Holds the value for if table is present
     */
    private final int[][] tc;

    /**
     * Marks first-level entries that hold a sub-table number rather than a decoded value. The
     * decoder tests the same bit.
     */
    private static final int MSB = 0x80000000;

    /**
     * Initializes Huffman table
     */
    HTable() {
        // Indexed by table id 0 to 3, then class 0 or 1, then code length minus one.
        l = new int[4][2][16];
        v = new int[4][2][16][200];
        tc = new int[4][2];
    }

    /**
     * Stores the values of Huffman initial values to Tc
     *
     * @param data   `DataReader` reader from where data is going to be read for jpeglossless decoding
     * @param huffTab Holds the value of Huffman Table
     *
     * @throws IOException if file is corrupted and cannot be read
     */
    public void read(final DataReader data, final int[][][] huffTab) throws IOException {

        // The two length bytes count toward the segment length.
        int count = 2;
        final int length = data.getU16();
        while (count < length) {

            final int temp = data.getU8();
            count++;
            // Low nibble is the table id and high nibble the class. The decoder uses class 0 for
            // DC and class 1 for AC.
            final int t = temp & 0x0f;
            if (t > 3) {
                throw new IOException("Huffman Data Error");
            }

            final int c = temp >> 4;
            if (c > 1) {
                throw new IOException("Huffman Data Error");
            }

            // The flag stays set on later calls, so every table defined so far on this object is
            // rebuilt each time a segment is read.
            tc[t][c] = 1;
            for (int i = 0; i < 16; i++) {
                l[t][c][i] = data.getU8();
                count++;
            }

            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < l[t][c][i]; j++) {
                    if (count > length) {
                        throw new IOException("Huffman Data Error");
                    }
                    v[t][c][i][j] = data.getU8();
                    count++;
                }
            }
        }

        if (count != length) {
            throw new IOException("Huffman Data Error");
        }

        // Only tables marked in tc are built; the others keep whatever huffTab already held.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                if (tc[i][j] != 0) {
                    build(huffTab[i][j], l[i][j], v[i][j]);
                }
            }
        }
    }

    /**
     * Builds the lookup table for one Huffman table: codes up to 8 bits are looked up directly,
     * longer codes go through sub tables of 256 entries each
     *
     * @param tab int[] to hold the value of Huffman Table
     * @param _l Stores number of codes in each length range
     * @param _v Holds the value of Huffman Vij values (More Info: Jpeg Lossless Specification)
     *
     * @throws IOException if file is corrupted and cannot be read
     */
    private static void build(final int[] tab, final int[] _l, final int[][] _v) throws IOException {

        int temp = 256;
        int k = 0;

        // A code of length i+1 fills 256 >> (i+1) consecutive slots, so any 8-bit window starting
        // with it finds it. For example, a 3-bit code fills 32 slots. Each entry holds the value
        // in bits 0-7 and the code length from bit 8.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < _l[i]; j++) {
                for (int n = 0; n < (temp >> (i + 1)); n++) {
                    tab[k] = _v[i][j] | (i + 1) << 8;
                    k++;
                }
            }
        }

        {
            // Unused first-level slots become pointers to sub-tables numbered from 1. Sub-table i
            // starts at index i * 256.
            int i = 1;
            while (k < 256) {
                tab[k] = MSB | i;
                k++;
                i++;
            }
        }

        // Longer codes are laid out in order, starting at sub-table 1, so they line up with the
        // pointers assigned above.
        int tp = 1;
        k = 0;
        for (int i = 8; i < 16; i++) {
            for (int j = 0; j < _l[i]; j++) {
                // Length i+1 between 9 and 16 fills 256 >> (i-7) slots of a sub-table: 128 for 9
                // bits, 1 for 16 bits. The stored length is the full code length.
                for (int n = 0; n < (temp >> (i - 7)); n++) {
                    tab[tp * 256 + k] = _v[i][j] | (i + 1) << 8;
                    k++;
                }

                // A code must not straddle two sub-tables. Passing 256 means the lengths do not
                // fit the table.
                if (k >= 256) {
                    if (k > 256) {
                        throw new IOException("Huffman Data Error");
                    }
                    k = 0;
                    tp++;
                }
            }
        }
    }
}
