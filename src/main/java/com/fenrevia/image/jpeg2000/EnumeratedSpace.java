package com.fenrevia.image.jpeg2000;

/**
 * Converts CMYK colours to RGB.
 */
public class EnumeratedSpace {

    /**
     * The buffer is shared between calls, so one instance is not for concurrent use.
     */
    private final byte[] rgb = new byte[3];

    /**
     * Converts one CMYK value, each component 0 (no ink) to 255 (full ink) read unsigned, to
     * {r, g, b}. The returned array is reused by the next call.
     */
    public byte[] getRGB(final byte c, final byte m, final byte y, final byte k) {
        final int white = 255 - (k & 0xFF);
        // For example, c = 0 and k = 128 give r = 255 * 127 / 255 = 127.
        rgb[0] = (byte) ((255 - (c & 0xFF)) * white / 255);
        rgb[1] = (byte) ((255 - (m & 0xFF)) * white / 255);
        rgb[2] = (byte) ((255 - (y & 0xFF)) * white / 255);
        return rgb;
    }
}
