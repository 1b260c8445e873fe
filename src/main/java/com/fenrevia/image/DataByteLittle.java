/*
 * Reads multi-byte values low byte first at DataReader's shared position, advancing it past each.
 */
package com.fenrevia.image;

import java.io.IOException;

/**
 * Little-endian reader over a byte array.
 */
public class DataByteLittle extends DataReader {

    public DataByteLittle(final byte[] data) {
        super(data);
    }

    @Override
    public int getU16() throws IOException {
        need(2);
        // Bytes 0x34, 0x12 give 0x1234.
        final int v = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
        pos += 2;
        return v;
    }

    @Override
    public int getU32() throws IOException {
        // The first half read is the low half.
        return getU16() | getU16() << 16;
    }
}
