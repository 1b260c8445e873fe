/*
 * Parses a quantisation segment into up to four 64-entry tables, picked by the low nibble of each
 * table header, and scales each table in place as soon as it is read. read counts consumed bytes
 * in cc against the declared length and calls expand right after storing a table's 64 values, so
 * tables in qTables are already scaled. precision records 8 or 16 for every slot that has been
 * read.
 */
package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataReader;

import java.io.IOException;

/**
 * Quantisation Table.
 */
class QTable {

    /**
     * 8 or 16 bit precision
     */
    private final int[] precision = new int[4];

    /**
     * quantisation tables
     */
    public final int[][] qTables = new int[4][64];

    /**
     * @param data
     * @param table
     *
     * @throws IOException
     *         incorrect tables
     */
    public void read(final DataReader data, final int[] table) throws IOException {
        int cc, t, temp, len;

        // cc starts at 2 because the declared length includes its own two-byte field; one 8-bit
        // table gives len = 2 + 1 + 64 = 67.
        cc = 2;
        len = data.getU16();

        while (cc < len) {
            temp = data.getU8();
            cc += 1;

            if ((t = temp & 0xf) > 3) {
                throw new IOException("Quantization table error");
            }

            // The high nibble selects precision: code 0 means one byte per value and code 1 means
            // two. The raw code is replaced by 8 or 16 right away.
            precision[t] = temp >> 4;
            switch (precision[t]) {
            case 0:
                this.precision[t] = 8;
                break;
            case 1:
                this.precision[t] = 16;
                break;
            default:
                throw new IOException("Quantization table error");
            }

            // Registers and stores quantization data from input image.
            if (this.precision[t] == 8) {
                for (int i = 0; i < 64; i++) {
                    if (cc > len) {
                        throw new IOException("Quantization table error");
                    }
                    this.qTables[t][i] = data.getU8();
                    cc += 1;
                }
                expand(this.qTables[t], table);

            } else {
                for (int i = 0; i < 64; i++) {
                    if (cc > len) {
                        throw new IOException("Quantization table error");
                    }
                    this.qTables[t][i] = data.getU16();
                    cc += 2;
                }
                expand(this.qTables[t], table);
            }
        }

        // The tables read must use up exactly the declared length, so both trailing and missing
        // bytes are rejected.
        if (cc != len) {
            throw new IOException("Quantization table error");
        }
    }

    /**
     *
     * @param qt
     *         the 64 entry quantisation table to scale in place
     * @param tbl
     */
    private static void expand(final int[] qt, final int[] tbl) {

        // The entry at qt[tbl[8r + c]] is multiplied by a factor chosen by r in this loop and by c
        // in the next, then divided by 64. With factors 90 and 90, a value of 1 becomes 8100 >> 6
        // = 126.
        for (int i = 0; i < 8; i++) {
            qt[tbl[0 + i]] *= 90;
            qt[tbl[32 + i]] *= 90;
            qt[tbl[16 + i]] *= 118;
            qt[tbl[48 + i]] *= 49;
            qt[tbl[40 + i]] *= 71;
            qt[tbl[8 + i]] *= 126;
            qt[tbl[56 + i]] *= 25;
            qt[tbl[24 + i]] *= 106;
        }

        for (int i = 0; i < 8; i++) {
            qt[tbl[0 + (i << 3)]] *= 90;
            qt[tbl[4 + (i << 3)]] *= 90;
            qt[tbl[2 + (i << 3)]] *= 118;
            qt[tbl[6 + (i << 3)]] *= 49;
            qt[tbl[5 + (i << 3)]] *= 71;
            qt[tbl[1 + (i << 3)]] *= 126;
            qt[tbl[7 + (i << 3)]] *= 25;
            qt[tbl[3 + (i << 3)]] *= 106;
        }

        for (int i = 0; i < 64; i++) {
            qt[i] >>= 6;
        }
    }
}
