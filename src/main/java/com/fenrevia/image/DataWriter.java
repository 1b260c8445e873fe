package com.fenrevia.image;

import java.io.IOException;

/**
 * Sequential writer that counts the bytes written, so callers can record offsets.
 */
public abstract class DataWriter {

    /**
     * Subclasses must add the size of every write here, or the offsets callers record will drift.
     */
    protected int length;

    /**
     * Appends all of b.
     */
    public abstract void write(byte[] b) throws IOException;

    /**
     * Returns the number of bytes written so far, which is the offset of the next byte.
     */
    public int getLength() {
        return length;
    }
}
