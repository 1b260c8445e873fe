package com.fenrevia.image;

/**
 * Reads values of a few bits from a byte array, most significant bit first.
 */
public class BitReader {

    private final byte[] data;
    private int bitPos;

    public BitReader(final byte[] data) {
        this.data = data;
    }

    /**
     * Reads the next n bits as an unsigned value.
     */
    public int readBits(final int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bitPos++) {
            // Bit 7 of each byte comes first: with data {0xA0}, readBits(3) gives 0b101, which is
            // 5.
            v = v << 1 | (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
        }
        return v;
    }
}
