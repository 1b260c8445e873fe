package com.fenrevia.image.tiff;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Reads the pages of a TIFF with the JDK's own TIFF ImageIO reader. Pages are numbered from 1.
 */
public class TiffDecoder {

    private final ImageReader reader;

    /**
     * Reads from an open file, which the caller closes.
     */
    public TiffDecoder(final RandomAccessFile raf) throws IOException {
        // This class never closes the stream, which leaves the file to the caller.
        reader = createReader(new FileImageInputStream(raf));
    }

    /**
     * Reads from the bytes of a TIFF file.
     */
    public TiffDecoder(final byte[] data) throws IOException {
        reader = createReader(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Picks the reader of the JDK's java.desktop module, since other libraries may register TIFF
     * readers too.
     */
    private static ImageReader createReader(final ImageInputStream input) throws IOException {
        final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
        while (readers.hasNext()) {
            final ImageReader candidate = readers.next();
            // getModule().getName() is null for classes on the class path, and equals handles
            // that.
            if ("java.desktop".equals(candidate.getClass().getModule().getName())) {
                candidate.setInput(input);
                return candidate;
            }
        }
        throw new IOException("No TIFF reader in the JDK");
    }

    /**
     * Returns the number of pages (IFDs).
     */
    public int getPageCount() throws IOException {
        // With true, the reader scans every IFD to count them, which can read through the whole
        // file.
        return reader.getNumImages(true);
    }

    /**
     * Reads the given page, starting from 1.
     */
    public BufferedImage read(final int page) throws IOException {
        // ImageIO indices start at 0, so page 0 gives an IndexOutOfBoundsException.
        return reader.read(page - 1);
    }

    /**
     * Reads the first page.
     */
    public BufferedImage read() throws IOException {
        return read(1);
    }
}
