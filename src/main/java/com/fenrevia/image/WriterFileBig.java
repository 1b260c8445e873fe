package com.fenrevia.image;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a file, which is created or truncated when the writer is made.
 */
public class WriterFileBig extends DataWriter {

    private final OutputStream out;

    public WriterFileBig(final File file) throws IOException {
        // Output is buffered, so bytes may not reach the file until close. length counts the bytes
        // handed to write.
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void write(final byte[] b) throws IOException {
        out.write(b);
        // Counted only after the write returns, so a write that throws leaves length unchanged.
        length += b.length;
    }

    /**
     * Flushes and closes the file.
     */
    public void close() throws IOException {
        out.close();
    }
}
