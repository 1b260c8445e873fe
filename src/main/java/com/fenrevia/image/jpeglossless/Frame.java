package com.fenrevia.image.jpeglossless;

import com.fenrevia.image.DataReader;

import java.io.IOException;

/**
 * Frame header data of the image
 */
class Frame {

    /**
     * Sampling factors and quantization table selector for each component id.
     */
    private Sampler[] samples;

    /**
     * Width or Number of pixels (More Info: Jpeglossless Specification)
     */
    int width;

    /**
     * Height of the image
     */
    int height;

    /**
     * Precision (Size of sample) data for pixel
     */
    int precision;

    /**
     * Get the specific sampler information
     *
     * @return a clone of sampler
     */
    public Sampler[] getSamples() {
        // Array clone is shallow: the Sampler objects are shared with this frame.
        return samples.clone();
    }

    /**
     * reads Frame header Data (More Info On: Jpeg Lossless Specification =>
     * Table 4)
     *
     * @param data `DataReader` reader from where data is going to be read for jpeglossless decoding
     *
     * @throws IOException if file is corrupted and cannot be read
     */
    void read(final DataReader data) throws IOException {
        // Bytes of this segment already read: 2 for the length, 1 precision, 2 height, 2 width and
        // 1 component count. Each component then adds 3 bytes, so three components need len 17.
        int cc = 8;
        final int len = data.getU16();
        precision = data.getU8();
        height = data.getU16();
        width = data.getU16();
        final int nComp = data.getU8();
        // Indexed directly by component id, which is one byte, so any id from 0 to 255 fits. A
        // repeated id overwrites the earlier entry.
        samples = new Sampler[256];
        for (int i = 1; i <= nComp; i++) {
            if (cc > len) {
                throw new IOException("corrupted Jpeg Frame Data");
            }
            final int c = data.getU8();
            cc++;
            if (cc >= len) {
                throw new IOException("corrupted Jpeg Frame Data");
            }
            final int temp = data.getU8();
            cc++;
            if (samples[c] == null) {
                samples[c] = new Sampler();
            }

            // High nibble is the horizontal sampling factor, low nibble the vertical one.
            samples[c].h = temp >> 4;
            samples[c].v = temp & 0xf;
            samples[c].qt = data.getU8();
            cc++;
        }
        // The declared length must equal the bytes consumed exactly.
        if (cc != len) {
            throw new IOException("corrupted Jpeg Frame Data");
        }
    }

}
