package com.fenrevia.image.png;

import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PngDecoderTest {

    /** writes the image with ImageIO's PNG writer, interlaced (Adam7) if asked */
    private static byte[] png(final BufferedImage img, final boolean interlaced) throws Exception {
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
        return bos.toByteArray();
    }

    /** fills every band with a pattern on which the writer picks varied filters for its rows */
    private static BufferedImage paint(final BufferedImage img, final int levels) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                for (int b = 0; b < img.getRaster().getNumBands(); b++) {
                    img.getRaster().setSample(x, y, b, (x * 31 + y * 17) * (b + 1) % levels);
                }
            }
        }
        return img;
    }

    private static void assertDecodesAsImageIO(final byte[] png) throws Exception {
        final BufferedImage expected = ImageIO.read(new ByteArrayInputStream(png));
        final BufferedImage actual = new PngDecoder().read(png);
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }

    /** a palette of up to 40 colours for pixels of the given size */
    private static IndexColorModel palette(final int bits) {
        final byte[] r = new byte[40];
        final byte[] g = new byte[40];
        final byte[] b = new byte[40];
        for (int i = 0; i < 40; i++) {
            r[i] = (byte) (i * 6);
            g[i] = (byte) (255 - i * 5);
            b[i] = (byte) (i * 37);
        }
        return new IndexColorModel(bits, Math.min(40, 1 << bits), r, g, b);
    }

    @Test
    void decodesPaletteImages() throws Exception {
        // ImageIO filters palette rows (Sub, Paeth), at 8 bits and below
        assertDecodesAsImageIO(png(paint(new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_INDEXED, palette(8)), 40), false));
        assertDecodesAsImageIO(png(paint(new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_BINARY, palette(2)), 4), false));
    }

    @Test
    void decodesTwoBitGray() throws Exception {
        final byte[] ramp = {0, 85, (byte) 170, (byte) 255};
        final IndexColorModel cm = new IndexColorModel(2, 4, ramp, ramp, ramp);
        assertDecodesAsImageIO(png(paint(new BufferedImage(21, 9, BufferedImage.TYPE_BYTE_BINARY, cm), 4), false));
    }

    @Test
    void decodesInterlacedImages() throws Exception {
        // 12 leaves 4 over a multiple of 8; at 3x5 some passes are empty
        assertDecodesAsImageIO(png(paint(new BufferedImage(12, 16, BufferedImage.TYPE_3BYTE_BGR), 256), true));
        assertDecodesAsImageIO(png(paint(new BufferedImage(3, 5, BufferedImage.TYPE_3BYTE_BGR), 256), true));
        // filtered rows, whose first row in each pass is filtered against zeros; 12 rows leave 4 over 8
        assertDecodesAsImageIO(png(paint(new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_INDEXED, palette(8)), 40), true));
    }
}
