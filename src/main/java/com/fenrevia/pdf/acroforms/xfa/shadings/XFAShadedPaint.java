package com.fenrevia.pdf.acroforms.xfa.shadings;

import com.fenrevia.pdf.color.shading.ShadedPaint;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jpedal.color.PdfPaint;

class XFAShadedPaint extends ShadedPaint {

    private final boolean xfaShade;
    private PaintContext xfaShadeCont;

    /**
     * Create a new ShadedPaint for the given colors and shading direction
     *
     * @param coords the coords for the box we are rendering on to
     * @param xDir   the x direction in which the colours should be applied
     *               -1 for east -> west
     *               1 for  west -> east
     * @param yDir   the y direction in which the colours should be applied
     *               -1 for north -> south
     *               1 for south -> north
     * @param c1     the first color to be used in the shading
     * @param c2     the second colour to be used in the shading
     * @param type   the type of shading to be drawn
     */
    XFAShadedPaint(final float[] coords, final int xDir, final int yDir, final PdfPaint c1, final PdfPaint c2, final int type) {
        super();
        xfaShade = true;
        //linear shade
        if(type == XFAShadeContext.LINEARSHADE){
            this.xfaShadeCont = new LinearShadeContext(coords, xDir, yDir, c1, c2);
        }
        //radial shade
        else if(type == XFAShadeContext.RADIALSHADE){
            this.xfaShadeCont = new RadialShadeContext(coords, xDir, c1, c2);
        }
        //pattern
        else if(type >= XFAPatternContext.CROSSHATCH && type <=XFAPatternContext.VERTICAL){
            this.xfaShadeCont = new XFAPatternContext(coords, type, c1, c2);
        }
    }

    @Override
    public PaintContext createContext(final ColorModel cm, final Rectangle db, final Rectangle2D ub, final AffineTransform xform, final RenderingHints hints) {

        // Only the translation and the Y scale of the transform are read. The Y scale is used for
        // both axes.
        final int offX = (int) xform.getTranslateX();
        final int offY = (int) xform.getTranslateY();
        scaling = (float)xform.getScaleY();

        if (xfaShade) {
            ((XFAShadeContext)xfaShadeCont).setValues(offX, offY, scaling, cropH);
            return xfaShadeCont;
        } else {
            return super.createContext(cm, db, ub, xform, hints);
        }
    }
}
