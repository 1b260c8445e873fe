/*
 * Compresses and decompresses whole byte arrays in zlib format with java.util.zip, draining the
 * output through an 8 KB buffer until the stream reports it has finished.
 */
package com.fenrevia.image.tiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Zlib (RFC 1950) compression, as PNG and PDF's FlateDecode use it.
 */
public class Deflate {

    public static byte[] compress(final byte[] raw) {
        final Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // The initial size is only a guess, and the stream grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 64);
        final byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        // end() frees the native zlib memory.
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decompress(final byte[] zlib) throws IOException {
        final Inflater inflater = new Inflater();
        inflater.setInput(zlib);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(zlib.length * 4 + 64);
        final byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                final int n = inflater.inflate(buf);
                // Getting no output while the inflater wants more input or a preset dictionary
                // means the data stopped early, and without this check the loop would spin
                // forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated zlib data");
                }
                out.write(buf, 0, n);
            }
        } catch (final DataFormatException e) {
            // Corrupt data is reported as an IOException, just like truncated data.
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
