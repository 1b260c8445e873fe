package com.fenrevia.image;

import com.fenrevia.image.dicom.DicomDecoder;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeglossless.JpegLosslessDecoder;
import com.fenrevia.image.png.PngDecoder;
import com.fenrevia.image.psd.PsdDecoder;
import com.fenrevia.image.sgi.SgiDecoder;
import com.fenrevia.image.tiff.TiffDecoder;
import com.fenrevia.image.wmf.WmfDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads an image with the library's decoder for its format, found from the file's content.
 */
public class JDeli {

    /**
     * Decodes PNG, PSD, SGI, DICOM (first frame), WMF, TIFF (first page), JPEG (lossless or not)
     * and JPEG 2000. Any other content, or an image the decoder cannot build, gives an IOException.
     */
    public static BufferedImage read(final File file) throws Exception {
        final byte[] data = Files.readAllBytes(file.toPath());
        final BufferedImage image;

        // DICOM is tested first because its signature sits at offset 128. The 128-byte preamble
        // before it is free content and could match another signature.
        if (ImageTypeFinder.isDicom(data)) {
            image = new DicomDecoder().read(data);
        } else if (ImageTypeFinder.isPng(data)) {
            image = new PngDecoder().read(data);
        } else if (ImageTypeFinder.isPsd(data)) {
            image = new PsdDecoder().read(data);
        } else if (ImageTypeFinder.isSgi(data)) {
            image = new SgiDecoder().read(data);
        } else if (ImageTypeFinder.isWmf(data)) {
            // WMF is decoded from the file, not from the bytes already read.
            image = new WmfDecoder().read(file);
        } else if (ImageTypeFinder.isTiff(data)) {
            image = new TiffDecoder(data).read();
        } else if (ImageTypeFinder.isJpeg(data)) {
            // The JDK JPEG reader fails on lossless data, so SOF3 streams go to their own decoder.
            image = ImageTypeFinder.isJpegLossless(data) ? new JpegLosslessDecoder().read(data) : new JpegDecoder().read(data);
        } else if (ImageTypeFinder.isJpeg2000(data)) {
            image = new Jpeg2000Decoder().read(data);
        } else {
            throw new IOException("Unsupported image format in " + file);
        }

        // A decoder may return null instead of throwing, and that case becomes an IOException
        // here.
        if (image == null) {
            throw new IOException("Image type of " + file + " is not supported");
        }
        return image;
    }
}
