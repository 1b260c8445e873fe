package com.fenrevia.image.psd;

class Markers {
    /*
     * PSD file signature "8BPS"
     */
    public static final int SIGNATURE = 0x38425053;
}
