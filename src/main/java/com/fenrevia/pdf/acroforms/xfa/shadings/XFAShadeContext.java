package com.fenrevia.pdf.acroforms.xfa.shadings;

import java.awt.PaintContext;

import org.jpedal.color.PdfPaint;

/**
 * Pattern types must stay a contiguous range from CROSSHATCH to VERTICAL, because XFAShadedPaint
 * picks patterns by range.
 */
public abstract class XFAShadeContext implements PaintContext {

    public static final int LINEARSHADE = 0;
    public static final int RADIALSHADE = 1;

    //<editor-fold defaultstate="collapsed" desc="Pattern types">
    final static int CROSSHATCH = 2;
    public final static int CROSSDIAGONAL = 3;
    public final static int DIAGONALLEFT = 4;
    public final static int DIAGONALRIGHT = 5;
    public final static int HORIZONTAL = 6;
    public final static int VERTICAL = 7;
    //</editor-fold>

    PdfPaint startColor, endColor;
    int offX, offY;
    int pHeight;

    float[] coords;
    /**
     * Stays 1 until setValues is called. Offsets and page height stay 0 until then.
     */
    float scaling = 1f;

    /**
     * Set the current page offset and scaling
     *
     * @param _offX    the current X offset
     * @param _offY    the current Y offset
     * @param scaling  the current scaling
     * @param pHeight  the current page height
     */
    public void setValues(final int _offX, final int _offY, final float scaling, final int pHeight) {
        this.scaling = scaling;
        offX = _offX;
        offY = _offY;
        this.pHeight = pHeight;
    }
}
