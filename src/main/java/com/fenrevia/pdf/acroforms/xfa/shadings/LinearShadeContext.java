package com.fenrevia.pdf.acroforms.xfa.shadings;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.PdfPaint;

/**
 * PaintContext for rendering shading patterns withing fields using the XFA XML Form Stream
 */
class LinearShadeContext extends XFAShadeContext {
    private final int xdir;
    private final int ydir;
    private final float[] coords;

    /**
     * Create a new PaintContext for the given colors and shading direction
     *
     * @param coords   the coords for the box we are rendering on to
     * @param xDir     the x direction in which the colours should be applied
     *                 -1 for east -> west
     *                 1 for  west -> east
     * @param yDir     the y direction in which the colours should be applied
     *                 -1 for north -> south
     *                 1 for south -> north
     * @param c1       the first color to be used in the shading
     * @param c2       the second colour to be used in the shading
     */
    LinearShadeContext(final float[] coords, final int xDir, final int yDir, final PdfPaint c1, final PdfPaint c2) {
        super();
        this.startColor = c1;
        this.endColor = c2;
        this.coords = coords;
        ydir = yDir;
        xdir = xDir;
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

        // Box size in device pixels. For coords 0,0,100,50 at scaling 2, this gives 200 by 100.
        final double width = (coords[2] - coords[0]) * scaling;
        final double height = (coords[3] - coords[1]) * scaling;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                fCol = interpolate(x + xstart, y + ystart, width, height);

                col = (y * w + x) * 4;
                data[col] = fCol[0];
                data[col + 1] = fCol[1];
                data[col + 2] = fCol[2];
                // Every pixel is fully opaque.
                data[col + 3] = 255;
            }
        }
        final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();
        raster.setPixels(0, 0, w, h, data);
        return raster;
    }

    /**
     * Find the RGB values for the shading at the given location
     *
     * @param x      the x location of the pixel
     * @param y      the y location of the pixel
     * @param width  the width of the box we are rendering on to
     * @param height the height of the box we are rendering on to
     *
     * @return an int[] with RGB values of the pixel
     */
    private int[] interpolate(int x, int y, final double width, final double height) {
        final int startCol = this.startColor.getRGB();
        final int sr = ((startCol >> 16) & 0xff);
        final int sg = ((startCol >> 8) & 0xff);
        final int sb = (startCol & 0xff);

        final int endCol = this.endColor.getRGB();

        final int er = ((endCol >> 16) & 0xff);
        final int eg = ((endCol >> 8) & 0xff);
        final int eb = (endCol & 0xff);

        final int fr, fg, fb;

        double endVal, startVal;

        if (xdir != 0) {
            // Makes x relative to the box's left edge in device space.
            x = (int) (x - (this.coords[0] * this.scaling + offX));
            // The ratio is the fraction across the box. With width 100 and x 25, endVal is 0.25,
            // so red going from 0 to 255 gives 63. x == 0 yields 0, even when width is 0.
            endVal = x == 0 ? 0 : (double) x / width;
            startVal = 1 - endVal;
            if (xdir == -1) {
                final double tmp = endVal;
                endVal = startVal;
                startVal = tmp;
            }
            fr = (int) ((sr * startVal) + (er * endVal));
            fg = (int) ((sg * startVal) + (eg * endVal));
            fb = (int) ((sb * startVal) + (eb * endVal));
        } else {
            // Page height flips the PDF y-up top edge, so y is measured downward from the box's
            // top.
            y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));
            endVal = y == 0 ? 0 : (double) y / height;
            startVal = 1 - endVal;
            if (ydir == -1) {
                final double tmp = endVal;
                endVal = startVal;
                startVal = tmp;
            }
            fr = (int) ((sr * startVal) + (er * endVal));
            fg = (int) ((sg * startVal) + (eg * endVal));
            fb = (int) ((sb * startVal) + (eb * endVal));
        }
        return new int[]{fr, fg, fb};

    }
}
