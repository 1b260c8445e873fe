/*
 * Parses a scan header into a component count, per-component selectors and a spectral start value.
 * It checks that the bytes read add up to the declared length.
 */
package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataReader;
import com.fenrevia.image.jpeg.Component;

import java.io.IOException;

/**
 * Scan Information.
 */
class ScanInfo {

    public int spectralStart, nComp;

    Component[] components;

    /**
     * read scan into this object
     *
     * @param data
     *
     * @throws IOException
     *         if data missing
     */
    void read(final DataReader data) throws IOException {
        // cc starts at 2 for the length field itself; one component gives 2 + 1 + 2 + 1 + 2 = 8.
        int cc = 2;
        int temp, len = data.getU16();

        /*
         * Number of components
         */
        this.nComp = data.getU8();
        cc++;

        this.components = new Component[this.nComp];

        for (int i = 0; i < this.nComp; i++) {

            this.components[i] = new Component();

            if (cc > len) {
                throw new IOException("Scan Info Error");
            }

            this.components[i].lsComp = data.getU8();
            cc++;

            temp = data.getU8();
            cc++;

            // The high nibble goes to lsDC and the low nibble to lsAC, so 0x21 gives 2 and 1.
            this.components[i].lsDC = temp >> 4;
            this.components[i].lsAC = temp & 0xf;
        }

        this.spectralStart = data.getU8();
        cc++;

        data.skip(2);
        cc += 2;

        if (cc != len) {
            throw new IOException("Scan Info Error");
        }
    }
}
