package com.fenrevia.image.jpeg2000;

import com.fenrevia.image.ImageTypeFinder;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Decodes a JPEG 2000 image, a JP2 file or a raw codestream, with the jai-imageio-jpeg2000
 * ImageIO reader.
 */
public class Jpeg2000Decoder {

    /**
     * Decodes the image; data that is neither JP2 nor a codestream gives an IOException.
     */
    public BufferedImage read(final byte[] data) throws IOException {
        // Checked here as well, since this decoder can be called directly and not only from JDeli.
        if (!ImageTypeFinder.isJpeg2000(data)) {
            throw new IOException("Not a JPEG 2000 image");
        }
        // A reader for jpeg2000 must be registered; without one, next() throws
        // NoSuchElementException.
        final ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg2000").next();
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(input);
            // Only the first image is returned.
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }
}
