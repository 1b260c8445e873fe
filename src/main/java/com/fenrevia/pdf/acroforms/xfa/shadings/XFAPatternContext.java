package com.fenrevia.pdf.acroforms.xfa.shadings;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.PdfPaint;

/**
 * PaintContext for rendering shading patterns withing fields using the XFA XML Form Stream
 */
public class XFAPatternContext extends XFAShadeContext {

    final int patternType;
    /**
     * Line spacing in unscaled units. The scaled value is truncated to an int.
     */
    final static int spacing = 8;
    final int[] backColor;
    final int[] lineColor;


    /**
     * Create a new PaintContext for the given colors and shading direction
     *
     * @param coords     the coords for the box we are rendering on to
     * @param patternType the type of pattern to render
     * @param c1         the first color to be used in the shading
     *                   this is the background colour
     * @param c2         the second colour to be used in the shading
     *                   this is the line colour
     */
    public XFAPatternContext(final float[] coords, final int patternType, final PdfPaint c1, final PdfPaint c2) {
        super();
        this.startColor = c1;
        this.endColor = c2;
        this.coords = coords;
        this.patternType = patternType;

        // Get the background and line colours
        backColor = getColor(c1);
        lineColor = getColor(c2);
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(final int xstart, final int ystart, final int w, final int h) {

        final int rastSize = w * h * 4;
        final int[] data = new int[rastSize];
        int[] fCol;
        int col;

        // At scaling 1.5 this is 12 pixels. It is kept at least 1, as scaling below 0.125 would
        // truncate it to 0 and the % in getColor would divide by zero.
        final int spacingVal = Math.max(1, (int) (spacing * scaling));
        for ( int y = 0; y < h; y++) {
            for ( int x = 0; x < w; x++) {
                fCol = getColor(x + xstart, y + ystart, spacingVal);

                    // Four ints per pixel in R, G, B, A order for setPixels, with alpha always
                    // opaque.
                    col = (y * w + x) * 4;
                    data[col] = fCol[0];
                    data[col + 1] = fCol[1];
                    data[col + 2] = fCol[2];
                    data[col + 3] = 255;
            }
        }
        final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();
        raster.setPixels(0, 0, w, h, data);
        return raster;
    }

    /**
     * Get an array of ints for the pixel requested for the given colour
     * @param c1 the colour to work with
     *
     * @return the rgb array for the pixel
     */
    private static int[] getColor(final PdfPaint c1) {
        final int rgb = c1.getRGB();
        final int r = ((rgb >> 16) & 0xff);
        final int g = ((rgb >> 8) & 0xff);
        final int b = (rgb & 0xff);
        return new int[]{r, g, b};
    }

    /**
     * Find the RGB values for the shading at the given location
     *
     * @param x the x location of the pixel
     * @param y the y location of the pixel
     * @param spacingVal the amount of pixel between lines
     *
     * @return an int[] with RGB values of the pixel
     */
    private int[] getColor(int x, int y, final int spacingVal) {
        int modx, mody;
        int[] result = backColor;
        switch (patternType) {
            case CROSSHATCH:
                x = (int) (x - (this.coords[0] * this.scaling + offX));
                y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));

                // Lines fall every spacingVal pixels from the box origin, skipping offset 0, so no
                // line is drawn on the origin edge itself.
                if ((x != 0 && x % spacingVal == 0) || (y != 0 && y % spacingVal == 0)) {
                    result = lineColor;
                }
                break;
            case HORIZONTAL:
                y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));
                if (y != 0 && y % spacingVal == 0) {
                    result = lineColor;
                }
                break;
            case VERTICAL:
                x = (int) (x - (this.coords[0] * this.scaling + offX));
                if (x != 0 && x % spacingVal == 0) {
                    result = lineColor;
                }
                break;
            case CROSSDIAGONAL:
                x = (int) (x - (this.coords[0] * this.scaling + offX));
                y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));

                // Java % keeps the sign of its left operand, so pixels before the origin give
                // negative remainders.
                modx = (x % spacingVal);
                mody = (y % spacingVal);

                // modx == mody draws one diagonal and spacingVal - modx == mody draws the other.
                // With spacing 8, modx 3 and mody 5 gives a line pixel.
                if ((modx == mody) || (spacingVal - modx == mody) || (mody == 0 && modx == 0)) {
                    result = lineColor;
                }
                break;
            case DIAGONALLEFT:
                x = (int) (x - (this.coords[0] * this.scaling + offX));
                y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));

                // Marks pixels where x - y is a multiple of the spacing. With spacing 8, (3,3) and
                // (11,3) are line pixels.
                if (x % spacingVal == y % spacingVal) {
                    result = lineColor;
                }
                break;
            case DIAGONALRIGHT:
                x = (int) (x - (this.coords[0] * this.scaling + offX));
                y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));

                modx = (x % spacingVal);
                mody = (y % spacingVal);

                // Only the anti-diagonal: with spacing 8, modx 3 and mody 5 is a line pixel, but 3
                // and 3 is not.
                if ((spacingVal - modx == mody) || (mody == 0 && modx == 0)) {
                    result = lineColor;
                }
                break;
        }
        return result;
    }

}
