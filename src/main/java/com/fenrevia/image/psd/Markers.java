package com.fenrevia.image.psd;

class Markers {
    /*
     * PSD file signature "8BPS"
     */
    public static final int EightBPS = 0x38425053;
}
