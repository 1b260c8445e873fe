package com.fenrevia.image;

/**
 * Tells image formats apart by their leading bytes. Arrays too short for a signature give false.
 */
public class ImageTypeFinder {

    private static boolean startsWith(final byte[] data, final int offset, final int... magic) {
        // Checking the length first keeps short or empty arrays from throwing.
        if (data.length < offset + magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            // The mask lets bytes of 0x80 and above equal the positive ints in magic.
            if ((data[offset + i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for "II*\0" (little-endian) or "MM\0*" (big-endian).
     */
    public static boolean isTiff(final byte[] data) {
        return startsWith(data, 0, 0x49, 0x49, 0x2A, 0x00) || startsWith(data, 0, 0x4D, 0x4D, 0x00, 0x2A);
    }

    /**
     * True for the 8-byte PNG signature.
     */
    public static boolean isPng(final byte[] data) {
        return startsWith(data, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A);
    }

    /**
     * True for "8BPS".
     */
    public static boolean isPsd(final byte[] data) {
        return startsWith(data, 0, '8', 'B', 'P', 'S');
    }

    /**
     * True for the SGI magic number 0x01DA.
     */
    public static boolean isSgi(final byte[] data) {
        return startsWith(data, 0, 0x01, 0xDA);
    }

    /**
     * True for "DICM" after the 128-byte preamble.
     */
    public static boolean isDicom(final byte[] data) {
        return startsWith(data, 128, 'D', 'I', 'C', 'M');
    }

    /**
     * True for the placeable header key, or a plain header of type 1 or 2 and 9 words.
     */
    public static boolean isWmf(final byte[] data) {
        return startsWith(data, 0, 0xD7, 0xCD, 0xC6, 0x9A)
                || startsWith(data, 0, 0x01, 0x00, 0x09, 0x00) || startsWith(data, 0, 0x02, 0x00, 0x09, 0x00);
    }

    /**
     * True for the JPEG start-of-image marker.
     */
    public static boolean isJpeg(final byte[] data) {
        return startsWith(data, 0, 0xFF, 0xD8);
    }

    /**
     * True for a JPEG whose first frame header is SOF3 (lossless, Huffman coded).
     */
    public static boolean isJpegLossless(final byte[] data) {
        // Walks the marker segments after SOI, which is 2 bytes. Each length field counts its own
        // 2 bytes but not the FF xx marker.
        int p = 2;
        while (p + 4 <= data.length && (data[p] & 0xFF) == 0xFF) {
            final int marker = data[p + 1] & 0xFF;
            // SOF0 to SOF15 are frame markers. C4 (DHT), C8 (reserved) and CC (DAC) share the
            // range but are not frames.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return marker == 0xC3;
            }
            // For example, a segment FF E0 00 10 moves p on by 2 + 16 = 18 bytes.
            p += 2 + ((data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF);
        }
        return false;
    }

    /**
     * True for a JP2 file or a raw JPEG 2000 codestream (SOC then SIZ).
     */
    public static boolean isJpeg2000(final byte[] data) {
        return startsWith(data, 0, 0x00, 0x00, 0x00, 0x0C, 'j', 'P', ' ', ' ', 0x0D, 0x0A, 0x87, 0x0A)
                || startsWith(data, 0, 0xFF, 0x4F, 0xFF, 0x51);
    }
}
