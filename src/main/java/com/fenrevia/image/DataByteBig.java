/*
 * Reads multi-byte values high byte first at DataReader's shared position, advancing it past each.
 */
package com.fenrevia.image;

import java.io.IOException;

/**
 * Big-endian reader over a byte array.
 */
public class DataByteBig extends DataReader {

    public DataByteBig(final byte[] data) {
        super(data);
    }

    @Override
    public int getU16() throws IOException {
        need(2);
        // Bytes 0x12, 0x34 give 0x1234.
        final int v = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
        pos += 2;
        return v;
    }

    @Override
    public int getU32() throws IOException {
        // The first half read is the high half.
        return getU16() << 16 | getU16();
    }
}
