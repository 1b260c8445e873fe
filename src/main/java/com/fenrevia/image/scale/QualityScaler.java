/*
 * Resizes images with a separable Lanczos filter of radius three. For each axis, generateWeightBox
 * precomputes the source indices and normalized weights of every destination index, and WeightBox
 * stores the weights as fixed-point longs. doIntScaling and doByteScaling filter each needed
 * source row horizontally into a work buffer once, then combine those rows vertically into each
 * destination row, clamping every channel to 0..255. getScaledImage picks the packed-int or
 * interleaved-byte path by image type, converting other types to gray or four-byte ABGR first. It
 * hands images with a side under four pixels to a bicubic affine transform.
 */
package com.fenrevia.image.scale;

import com.fenrevia.image.JDeliImage;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

/**
 * A CPU bound Lanczos scaling algorithm.
 */
public class QualityScaler extends JDeliImage {

    /**
     * Float constants used only by apply: PI_FLOAT scales the kernel argument and PI_FLOAT2
     * divides the squared argument in the denominator.
     */
    private static final float PI_FLOAT = 3.1415927F;
    private static final float PI_FLOAT2 = 9.869605F;

    /**
     * Returns the scaled BufferedImage object.
     *
     * @param srcImage   BufferedImage
     * @param destWidth  Scaled image width
     * @param destHeight Scaled image height
     * @return BufferedImage scaled
     */
    public static BufferedImage getScaledImage(final BufferedImage srcImage, final int destWidth, final int destHeight) {
        final int sw = srcImage.getWidth();
        final int sh = srcImage.getHeight();
        final ColorModel cm = srcImage.getColorModel();
        // The component count sets how many bytes each packed int or interleaved pixel holds; the
        // conversion branches below override it.
        int nComp = cm.getNumComponents();
        // Equal size returns the same instance rather than a new image, so changes to the result
        // also change the source.
        if (destWidth == sw && destHeight == sh) return srcImage;
        // A side below four pixels, on either the source or the destination, skips the Lanczos
        // path.
        if (destHeight < 4 || destWidth < 4 || sw < 4 || sh < 4) {
            return getCubicScaled(srcImage, destWidth, destHeight);
        }
        switch (srcImage.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR: {
                final BufferedImage destImage = new BufferedImage(destWidth, destHeight, srcImage.getType());
                // The int branches work on the rasters' backing arrays directly, one packed pixel
                // per int, row after row of width sw; the destination has the same type, so it has
                // the same packing.
                final int[] inPixels = ((DataBufferInt) srcImage.getRaster().getDataBuffer()).getData();
                final int[] outPixels = ((DataBufferInt) destImage.getRaster().getDataBuffer()).getData();
                doIntFilter(inPixels, outPixels, sw, sh, destWidth, destHeight, nComp);

                return destImage;
            }
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY: {
                final BufferedImage destImage = new BufferedImage(destWidth, destHeight, srcImage.getType());
                // The byte branches treat each pixel as nComp interleaved bytes and filter each
                // byte as its own channel, so the byte order within a pixel (BGR, ABGR) carries
                // through unchanged.
                final byte[] inBytes = ((DataBufferByte) srcImage.getRaster().getDataBuffer()).getData();
                final byte[] outBytes = ((DataBufferByte) destImage.getRaster().getDataBuffer()).getData();
                doByteFilter(inBytes, outBytes, sw, sh, destWidth, destHeight, nComp);
                return destImage;
            }
            case BufferedImage.TYPE_BYTE_BINARY: {
                // Binary images are first drawn onto an 8-bit gray image so that each pixel
                // becomes one weightable byte; the result is gray, not binary.
                final BufferedImage grayImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                grayImage.createGraphics().drawImage(srcImage, 0, 0, null);
                final BufferedImage destImage = new BufferedImage(destWidth, destHeight, grayImage.getType());
                final byte[] inBytes = ((DataBufferByte) grayImage.getRaster().getDataBuffer()).getData();
                final byte[] outBytes = ((DataBufferByte) destImage.getRaster().getDataBuffer()).getData();
                nComp = 1;
                doByteFilter(inBytes, outBytes, sw, sh, destWidth, destHeight, nComp);

                return destImage;
            }
            default: {
                // Every other type is drawn onto a four-byte ABGR image to get a known layout of
                // four bytes per pixel; the result keeps that type, not the source type.
                final BufferedImage colImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                colImage.createGraphics().drawImage(srcImage, 0, 0, null);
                final BufferedImage destImage = new BufferedImage(destWidth, destHeight, colImage.getType());
                final byte[] inBytes = ((DataBufferByte) colImage.getRaster().getDataBuffer()).getData();
                final byte[] outBytes = ((DataBufferByte) destImage.getRaster().getDataBuffer()).getData();
                nComp = 4;
                doByteFilter(inBytes, outBytes, sw, sh, destWidth, destHeight, nComp);

                return destImage;
            }
        }
    }

    /**
     * Scales a raw row-major buffer with nComp interleaved bytes per pixel and no row padding; src
     * must hold srcWidth*srcHeight*nComp bytes. Unlike getScaledImage it has no equal-size or
     * small-size shortcut.
     */
    public static byte[] getScaledBytes(final byte[] src, final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight, final int nComp) {
        final byte[] output = new byte[dstWidth * dstHeight * nComp];
        doByteFilter(src, output, srcWidth, srcHeight, dstWidth, dstHeight, nComp);

        return output;
    }


    /**
     * Scales by the width and height ratios with bicubic interpolation into a new image of the
     * requested size. Example: 3x3 to 6x2 gives scaleX 2.0 and scaleY about 0.667.
     */
    private static BufferedImage getCubicScaled(final BufferedImage image, final int width, final int height) {
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        final double scaleX = (double) width / imageWidth;
        final double scaleY = (double) height / imageHeight;
        final AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);

        final AffineTransformOp scaleOP = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BICUBIC);

        // a custom image type cannot be used to create the destination image
        final int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();

        return scaleOP.filter(image, new BufferedImage(width, height, type));
    }


    private static void doIntFilter(final int[] inPixels, final int[] outPixels, final int srcWidth, final int srcHeight,
                                    final int dstWidth, final int dstHeight, final int nComp) {
        // Each table depends only on its own axis's source and destination lengths, so the two
        // axes are computed independently.
        final WeightBox horizontalBox = generateWeightBox(srcWidth, dstWidth);
        final WeightBox verticalBox = generateWeightBox(srcHeight, dstHeight);
        doIntScaling(inPixels, outPixels, srcWidth, srcHeight, dstWidth, dstHeight, nComp, horizontalBox, verticalBox);
    }

    private static void doByteFilter(final byte[] inBytes, final byte[] outBytes, final int srcWidth, final int srcHeight,
                                     final int dstWidth, final int dstHeight, final int nComp) {
        final WeightBox horizontalBox = generateWeightBox(srcWidth, dstWidth);
        final WeightBox verticalBox = generateWeightBox(srcHeight, dstHeight);
        doByteScaling(inBytes, outBytes, srcWidth, srcHeight, dstWidth, dstHeight, nComp, horizontalBox, verticalBox);
    }

    /**
     * Builds the filter table for one axis. Each destination index i maps back to source position
     * center = i / scale. Taps around that center get Lanczos weights, indices past an edge are
     * mirrored, and each index's weights are divided by their sum so that flat areas keep their
     * value.
     */
    private static WeightBox generateWeightBox(int srcSize, int dstSize) {
        final float scale = (float) dstSize / srcSize;
        final int[] arrN = new int[dstSize];
        int nContr;
        float[] weights;
        int[] pixels;
        float fwidth;

        // Shrinking widens the window by 1/scale. Example: 100 to 50 gives scale 0.5, width 6,
        // nContr 14 and fNormFac 0.5. For i = 10 the center is 20 and j runs 14..26; the arguments
        // (20 - j) * 0.5 span -3..3, and both ends get weight zero and are skipped.
        if (scale < 1.0f) {

            float width = 3f;
            float fNormFac;
            int left, right;

            width = width / scale;
            nContr = (int) ((width * 2f) + 2);
            weights = new float[dstSize * nContr];
            pixels = new int[dstSize * nContr];
            // fNormFac equals 3 / ceil(width), which maps the widened window back onto the
            // kernel's -3..3 support.
            fNormFac = (float) (1.0 / (Math.ceil(width) / 3));

            for (int i = 0; i < dstSize; i++) {
                final int subindex = i * nContr;
                final float center = i / scale;
                left = (int) Math.floor(center - width);
                right = (int) Math.ceil(center + width);

                for (int j = left; j <= right; j++) {
                    float weight = apply((center - j) * fNormFac);
                    if (weight == 0.0) continue;

                    int n;
                    // Mirrors taps about the edge. With srcSize 10, j = -2 reads index 2, and j =
                    // 11 reads 10 - 11 + 9 = 8.
                    if (j < 0) {
                        n = -j;
                    } else if (j >= srcSize) {
                        n = (srcSize - j) + srcSize - 1;
                    } else {
                        n = j;
                    }
                    // k is the next free slot for this destination index, and arrN[i] ends as the
                    // number of stored taps.
                    final int k = arrN[i];
                    ++arrN[i];
                    // If mirroring still leaves the range, as when the window is far wider than
                    // the source, the tap is stored with weight zero.
                    if (n < 0 || n >= srcSize) {
                        weight = 0.0f;
                    }
                    pixels[subindex + k] = n;
                    weights[subindex + k] = weight;
                }

                final int max = arrN[i];
                float tot = 0;
                for (int k = 0; k < max; k++) {
                    tot += weights[subindex + k];
                }
                // A zero sum leaves the weights as they are instead of dividing by zero.
                if (tot != 0f) {
                    for (int k = 0; k < max; k++) {
                        weights[subindex + k] /= tot;
                    }
                }

            }

        } else {

            // Enlarging keeps the kernel at radius three in source pixels. nContr is at least 8
            // because scale is at least one, and the loop below visits at most seven taps.
            // Example: 50 to 100 gives scale 2; for i = 1 the center is 0.5 and j runs -3..3. The
            // tap at -3 has argument 3.5 and is skipped, and j = -2 and -1 read rows 2 and 1.
            float width = 3f;
            width = width * scale;
            nContr = (int) ((width * 2f) + 2);
            weights = new float[dstSize * nContr];
            pixels = new int[dstSize * nContr];
            fwidth = 3.0f;

            for (int i = 0; i < dstSize; i++) {
                final int subindex = i * nContr;
                final float center = i / scale;
                final int left = (int) Math.floor(center - fwidth);
                final int right = (int) Math.ceil(center + fwidth);

                for (int j = left; j < right; j++) {
                    float weight = apply(center - j);
                    if (weight == 0.0) continue;
                    final int n;
                    if (j < 0) {
                        n = -j;
                    } else if (j >= srcSize) {
                        n = (srcSize - j) + srcSize - 1;
                    } else {
                        n = j;
                    }

                    int k = arrN[i];
                    ++arrN[i];
                    if (n < 0 || n >= srcSize) {
                        weight = 0.0f;
                    }
                    pixels[subindex + k] = n;
                    weights[subindex + k] = weight;
                }

                final int max = arrN[i];
                float tot = 0;
                for (int k = 0; k < max; k++) {
                    tot += weights[subindex + k];
                }
                if (tot != 0f) {
                    for (int k = 0; k < max; k++) {
                        weights[subindex + k] /= tot;
                    }
                }
            }
        }
        // The float weights become fixed-point longs inside the WeightBox constructor.
        return new WeightBox(arrN, pixels, weights, nContr);
    }


    /**
     * workPixels holds one horizontally scaled row per source row, dstWidth * nComp bytes each,
     * indexed by source row. hasVisited marks rows already filled and is never cleared, so each
     * source row is filtered horizontally at most once, even though neighbouring destination rows
     * share it.
     */
    private static void doIntScaling(final int[] inPixels, final int[] outPixels, final int srcWidth, final int srcHeight,
                                     final int dstWidth, final int dstHeight, final int nComp, final WeightBox horizontalBox, final WeightBox verticalBox) {

        final int[] tempPixels = new int[srcWidth];
        final int[] srcPixels = new int[srcWidth];
        final int stripLen = dstWidth * nComp;
        final byte[] dstPixels = new byte[dstWidth * nComp];
        final byte[] workPixels = new byte[srcHeight * dstWidth * nComp];
        final byte[] hasVisited = new byte[srcHeight];

        for (int dstY = 0; dstY < dstHeight; dstY++) {

            // This destination row's taps start at dstY * numContributors in the vertical table,
            // and there are ns[dstY] of them.
            int yTimesNumContributors = dstY * verticalBox.numContributors;
            final int max = verticalBox.ns[dstY];
            int index = yTimesNumContributors;
            for (int j = 0; j < max; j++) {

                int vLoc;
                vLoc = verticalBox.pixels[index++];
                if (hasVisited[vLoc] != 0) continue;

                hasVisited[vLoc] = 1;
                getIntPixels(inPixels, vLoc, srcWidth, srcPixels);

                for (int nc = 0; nc < nComp; nc++) {
                    // Unpacks one channel of the source row into tempPixels as values from 0 to
                    // 255.
                    getHorizontalComps(srcPixels, nc, tempPixels, nComp);
                    for (int i = 0; i < dstWidth; i++) {
                        final int sampleLocation = i * nComp;
                        final int horizontalMax = horizontalBox.ns[i];
                        // The sums are long because the weights are fixed-point longs; clamp
                        // divides the scale back out.
                        long sample = 0L;
                        int hIndex = i * horizontalBox.numContributors;
                        for (int jj = 0; jj < horizontalMax; jj++) {

                            //horizontal filter
                            sample += (tempPixels[horizontalBox.pixels[hIndex]]) * horizontalBox.weights[hIndex];
                            hIndex++;
                        }

                        // The sample is stored in the work row of source row vLoc, interleaved by
                        // channel, so the vertical pass can address it by source row.
                        final int pos = vLoc * stripLen + sampleLocation + nc;
                        clamp(workPixels, pos, sample);
                    }
                }
            }

            //vertical filter
            for (int x = 0; x < dstWidth; x++) {
                final int xLoc = x * nComp;

                // Each channel is summed on its own over the same taps, so the loop order does not
                // change the result; bytes are read as unsigned through & 0xff.
                for (int channel = nComp - 1; channel >= 0; channel--) {
                    long sample = 0L;
                    int ix = yTimesNumContributors;
                    for (int j = max - 1; j >= 0; j--) {
                        final int valueLocation = verticalBox.pixels[ix];
                        final int pos = valueLocation * stripLen + xLoc + channel;
                        sample += (workPixels[pos] & 0xff) * verticalBox.weights[ix];
                        ix++;
                    }

                    final int pos = channel + xLoc;
                    clamp(dstPixels, pos, sample);

                }
            }

            // Packs the finished row back into ints in the same channel order that
            // getHorizontalComps unpacked.
            setIntPixels(dstPixels, outPixels, dstY, dstWidth, nComp);
        }

    }

    /**
     * Same two-pass scheme as doIntScaling, but source rows are copied as interleaved bytes and
     * each channel is picked out with a stride of nComp.
     */
    private static void doByteScaling(final byte[] inBytes, final byte[] outBytes, final int srcWidth, final int srcHeight,
                                      final int dstWidth, final int dstHeight, final int nComp, final WeightBox horizontalBox, final WeightBox verticalBox) {

        final int[] tempPixels = new int[srcWidth];
        final byte[] srcPixels = new byte[srcWidth * nComp];
        final int stripLen = dstWidth * nComp;
        final byte[] dstPixels = new byte[dstWidth * nComp];
        final byte[] workPixels = new byte[srcHeight * dstWidth * nComp];
        final byte[] hasVisited = new byte[srcHeight];

        for (int dstY = 0; dstY < dstHeight; dstY++) {

            final int yTimesNumContributors = dstY * verticalBox.numContributors;
            final int max = verticalBox.ns[dstY];
            int index = yTimesNumContributors;
            for (int j = 0; j < max; j++) {

                int vLoc;
                vLoc = verticalBox.pixels[index++];
                if (hasVisited[vLoc] != 0) continue;

                hasVisited[vLoc] = 1;

                // Start of this source row's slot in workPixels.
                final int workRowStart = vLoc * stripLen;
                getBytePixels(inBytes, vLoc, srcWidth, srcPixels, nComp);

                //horizontal filter
                for (int nc = 0; nc < nComp; nc++) {
                    getHorizontalCompsBytes(srcPixels, nc, tempPixels, nComp);
                    for (int i = 0; i < dstWidth; i++) {
                        final int hMax = horizontalBox.ns[i];
                        long sample = 0L;
                        int hIndex = i * horizontalBox.numContributors;
                        for (int jj = 0; jj < hMax; jj++) {

                            //horizontal filter
                            sample += (tempPixels[horizontalBox.pixels[hIndex]]) * horizontalBox.weights[hIndex];
                            hIndex++;
                        }

                        final int pos = workRowStart + i * nComp + nc;
                        clamp(workPixels, pos, sample);
                    }
                }
            }

            //vertical filter
            for (int x = 0; x < dstWidth; x++) {
                final int xLoc = x * nComp;

                for (int nc = 0; nc < nComp; nc++) {
                    long sample = 0L;
                    int ix = yTimesNumContributors;
                    for (int j = 0; j < max; j++) {
                        final int pos = verticalBox.pixels[ix] * stripLen + xLoc + nc;
                        sample += (workPixels[pos] & 0xff) * verticalBox.weights[ix];
                        ix++;
                    }
                    final int pos = nc + xLoc;
                    clamp(dstPixels, pos, sample);

                }
            }

            // Copies the finished row to offset dstY * dstWidth * nComp in the output.
            setBytePixels(dstPixels, outBytes, dstY, dstWidth, nComp);

        }

    }

    /**
     * Turns a fixed-point sum back into a byte. Integer division truncates toward zero; negative
     * sums from the kernel's negative lobes become 0 and overshoot becomes 255. Example: value 200
     * with weight 0.5 (stored as 549755813887) gives 200 * 549755813887 / 1099511627775 = 99.
     */
    private static void clamp(final byte[] image, final int pos, long sample) {

        // remove the fixed point scale applied to the weights
        sample /= 1099511627775L;

        image[pos] = (sample < 0) ? (byte) 0 : (sample > 255) ? (byte) 255 : (byte) sample;
    }

    private static void getHorizontalComps(final int[] src, final int channel, final int[] dest, final int nComp) {
        // Channel 0 is the highest of the nComp bytes. With nComp 4, channel 0 shifts by 24 and
        // channel 3 by 0; with nComp 3, channel 0 shifts by 16.
        final int shift = 8 * (nComp - channel - 1);
        for (int i = 0; i < dest.length; i++) {
            dest[i] = (src[i] >> shift) & 0xff;
        }
    }

    /**
     * Reads every nComp-th byte from the channel offset as unsigned; dest.length sets how many
     * pixels are read.
     */
    private static void getHorizontalCompsBytes(final byte[] src, final int channel, final int[] dest, final int nComp) {
        int srcIndex = channel;
        for (int i = 0; i < dest.length; i++) {
            dest[i] = (src[srcIndex]) & 0xff;
            srcIndex += nComp;
        }
    }

    private static void getIntPixels(final int[] inPixels, final int y, final int w, final int[] array) {
        // Copies row y, w ints wide, from the row-major packed buffer.
        System.arraycopy(inPixels, y * w, array, 0, w);
    }

    private static void getBytePixels(final byte[] inPixels, final int y, final int w, final byte[] array, final int nComp) {
        // Copies array.length bytes, one full interleaved row, starting at row y.
        final int bp = y * w * nComp;
        System.arraycopy(inPixels, bp, array, 0, array.length);
    }

    /**
     * Rebuilds each int from nComp bytes, the first into the highest position used, which inverts
     * getHorizontalComps. With nComp 3 the top byte stays zero.
     */
    private static void setIntPixels(final byte[] dstPixels, final int[] outPixels, final int dstY, final int dstWidth, final int nComp) {
        final int dstPointer = dstY * dstWidth;
        int bp = 0;
        for (int i = 0; i < dstWidth; i++) {
            int pixValue = 0;
            for (int j = 0; j < nComp; j++) {
                pixValue |= (dstPixels[bp++] & 0xff) << 8 * (nComp - j - 1);
            }
            outPixels[dstPointer + i] = pixValue;
        }
    }

    private static void setBytePixels(final byte[] dstPixels, final byte[] outPixels, final int dstY, final int dstWidth, final int nComp) {
        final int dstPointer = dstY * dstWidth * nComp;
        System.arraycopy(dstPixels, 0, outPixels, dstPointer, dstWidth * nComp);
    }


    /**
     * Lanczos kernel of radius three. It returns 1 at zero and 3 * sin(PI_FLOAT x) * sin(PI_FLOAT
     * x / 3) / (PI_FLOAT2 x^2) for |x| < 3. From 3 outward it returns exactly 0, the value callers
     * test to skip a tap; the sign is dropped first, so the kernel is symmetric.
     */
    private static float apply(float value) {
        if (value == 0.0f) return 1.0f;

        if (value < 0.0f) value = -value;
        if (value < 3.0f) {
            final float pv = PI_FLOAT * value;

            return (float) (3.0 * Math.sin(pv) * Math.sin(pv / 3.0) / (PI_FLOAT2 * value * value));
        }
        return 0.0f;
    }

    /**
     * Per-axis filter table. The entries for destination index i occupy slots i * numContributors
     * onward, ns[i] of them, in both pixels (source indices) and weights.
     */
    private static final class WeightBox {

        private final int[] ns;
        private final int[] pixels;
        private final long[] weights;
        private final int numContributors;

        private WeightBox(final int[] arrN, final int[] arrPixel, final float[] arrWeight, final int numContributors) {
            this.ns = arrN;
            this.pixels = arrPixel;
            this.weights = new long[arrWeight.length];
            this.numContributors = numContributors;
            for (int i = 0; i < this.weights.length; i++) {
                // Fixed-point conversion using the same factor that clamp divides out; the cast
                // truncates toward zero.
                this.weights[i] = (long) (arrWeight[i] * 1.099511627775E12);
            }
        }
    }
}
