package com.fenrevia.image;

import java.io.EOFException;
import java.io.IOException;

/**
 * Random-access reader over the whole data of an image. The subclasses fix the byte order of
 * the multi-byte reads; positions are absolute byte offsets from the start of the data.
 */
public abstract class DataReader {

    protected final byte[] data;
    protected int pos;

    protected DataReader(final byte[] data) {
        this.data = data;
    }

    /**
     * Checks that n more bytes can be read from the current position.
     */
    protected void need(final int n) throws EOFException {
        // moveTo and skip never check bounds, so a position left negative or past the end fails
        // here, at the next read.
        if (pos < 0 || pos + n > data.length) {
            throw new EOFException("Read past the end of the data at " + pos);
        }
    }

    /**
     * Reads the next byte, 0 to 255.
     */
    public int getU8() throws IOException {
        need(1);
        // The mask undoes Java's sign extension, so byte 0xFF gives 255, not -1.
        return data[pos++] & 0xFF;
    }

    /**
     * Reads the next unsigned 16-bit value, 0 to 65535.
     */
    public abstract int getU16() throws IOException;

    /**
     * Reads the next 32 bits; values of 2^31 and above come back negative.
     */
    public abstract int getU32() throws IOException;

    /**
     * The position is not checked until the next read.
     */
    public void moveTo(final int position) {
        pos = position;
    }

    public void skip(final int n) {
        pos += n;
    }

    public int getPosition() {
        return pos;
    }

    public int getLength() {
        return data.length;
    }

    /**
     * Fills all of b from the current position.
     */
    public void read(final byte[] b) throws IOException {
        need(b.length);
        System.arraycopy(data, pos, b, 0, b.length);
        pos += b.length;
    }

    public void close() throws IOException {
        // the data is held in memory, so there is nothing to release
    }
}
