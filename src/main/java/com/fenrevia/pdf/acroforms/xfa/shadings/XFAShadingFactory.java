package com.fenrevia.pdf.acroforms.xfa.shadings;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;

/**
 * A factory to hand out Shading contexts for XFA
 */
public class XFAShadingFactory {

    /**
     * Create a paint object for rendering onto a given page
     *
     * @param coords     the coords for the box we are rendering on to
     * @param xDir       the x direction in which the colours should be applied
     *                   -1 for east -> west
     *                   1 for  west -> east
     * @param yDir       the y direction in which the colours should be applied
     *                   -1 for north -> south
     *                   1 for south -> north
     * @param startColor the first color to be used in the shading
     * @param endColor   the second colour to be used in the shading
     * @param type the type of shading to be drawn
     *
     * @return a ShadedPaint object for rendering onto a shape
     */
    public static PdfPaint createLinearXFAShading(final float[] coords, final int xDir, final int yDir, final PdfColor startColor, final PdfColor endColor,
                                                  final int type) {
        return new XFAShadedPaint(coords, xDir, yDir, startColor, endColor, type);
    }
}
