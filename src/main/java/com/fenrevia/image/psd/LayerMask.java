/*
 * Plain holder for a layer mask's settings: bounding box, default colour, flag words, densities
 * and feathers for the user and vector masks, plus real flags, real user mask background and
 * padding.
 */
package com.fenrevia.image.psd;

public class LayerMask {
    public int[] bbox;
    public int defaultColor;
    public int flags;
    public int maskParams;
    public int userMaskDensity;
    public double userMaskFeather;
    public int vectorMaskDensity;
    public double vectorMaskFeather;
    public int realFlags;
    public int realUserMaskBackground;
    public int padding;

    /**
     * Leaves bbox out, so a null bbox does not change the text.
     */
    @Override
    public String toString() {
        return "LayerMask{ defaultColor=" + defaultColor + ", flags=" + flags + ", maskParams=" + maskParams + ", userMaskDensity=" + userMaskDensity + ", userMaskFeather=" + userMaskFeather + ", vectorMaskDensity=" + vectorMaskDensity + ", vectorMaskFeather=" + vectorMaskFeather + ", padding=" + padding + ", realFlags=" + realFlags + ", realUserMaskBackground=" + realUserMaskBackground + '}';
    }
}
