package com.fenrevia.pdf.color.blends;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

/**
 * Blends what is drawn over the backdrop with a PDF blend mode and a constant alpha; set it on a
 * Graphics2D with setComposite. Source and destination must store pixels as packed ints.
 */
public class BlendComposite implements Composite {

    /**
     * Blend-mode keys.
     */
    public static final int MULTIPLY = 1451587725;
    /**
     * Blender receives the key unchanged, so callers should pass these constants rather than
     * literal numbers.
     */
    public static final int SCREEN = 1110792305;
    public static final int OVERLAY = 1113290622;
    public static final int HARDLIGHT = 1786342520;
    public static final int SOFTLIGHT = 2020441219;
    public static final int DARKEN = 1111181679;
    public static final int LIGHTEN = 945843829;
    public static final int COLORDODGE = 2071170184;
    public static final int COLORBURN = 1367441811;
    public static final int DIFFERENCE = 1802796208;
    public static final int EXCLUSION = -1955824744;

    private final int blendMode;
    private final float alpha;

    /**
     * @param blendMode one of the blend-mode keys
     * @param alpha     constant alpha (0 to 1) that scales the source alpha
     */
    public BlendComposite(final int blendMode, final float alpha) {
        this.blendMode = blendMode;
        // Alpha is stored as given and is not clamped to 0 to 1 here.
        this.alpha = alpha;
    }

    @Override
    public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel, final RenderingHints hints) {
        // Each call builds a new Blender that holds both colour models, the key and the alpha.
        return new Blender(srcColorModel, dstColorModel, blendMode, alpha);
    }
}
