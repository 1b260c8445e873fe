// Stand-in for the PDF renderer's shading paint: only the base the XFA shaded paint extends.
package com.fenrevia.pdf.color.shading;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jpedal.color.PdfPaint;

/**
 * Base of the shading paints: device scaling and the page height the contexts flip y with.
 */
public class ShadedPaint implements PdfPaint {

    protected float scaling = 1;

    /**
     * Page height in device pixels.
     */
    protected int cropH;

    /**
     * Sets the page height in device pixels; the renderer calls it before painting.
     */
    public void setCropH(final int cropH) {
        this.cropH = cropH;
    }

    /**
     * Paints plain black; subclasses supply their own context.
     */
    @Override
    public PaintContext createContext(final ColorModel cm, final Rectangle db, final Rectangle2D ub, final AffineTransform xform, final RenderingHints hints) {
        return Color.BLACK.createContext(cm, db, ub, xform, hints);
    }

    @Override
    public int getTransparency() {
        return Transparency.OPAQUE;
    }

    @Override
    public int getRGB() {
        return 0xff000000;
    }
}
