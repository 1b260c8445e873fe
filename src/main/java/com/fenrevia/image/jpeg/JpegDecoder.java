package com.fenrevia.image.jpeg;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decodes a baseline or extended 8-bit JPEG stream with the JDK's JPEG ImageIO reader. Data it
 * cannot read, such as 12-bit or lossless JPEG, gives an IOException.
 */
public class JpegDecoder {

    /**
     * Decodes one complete JPEG stream, SOI to EOI.
     */
    public BufferedImage read(final byte[] jpeg) throws IOException {
        // next() throws NoSuchElementException when no JPEG reader is registered.
        final ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(jpeg))) {
            reader.setInput(input);
            return reader.read(0);
        } finally {
            // This runs after the stream is closed, and also when read throws, so the reader is
            // always released.
            reader.dispose();
        }
    }
}
