package com.fenrevia.pdf.acroforms.xfa.shadings;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.color.PdfPaint;

/**
 * PaintContext for rendering shading patterns withing fields using the XFA XML Form Stream
 */
class RadialShadeContext extends XFAShadeContext {
    private final int direction;

    /**
     * Create a new PaintContext for the given colors and shading direction
     *
     * @param coords the coords for the box we are rendering on to
     * @param direction direction of shading (-1 to shade from c2 to c1, 1 to shade from c1 to c2)
     * @param c1  the first color to be used in the shading
     * @param c2  the second colour to be used in the shading
     */
    RadialShadeContext(final float[] coords, final int direction, final PdfPaint c1, final PdfPaint c2) {
        super();
        this.startColor = c1;
        this.endColor = c2;
        this.coords = coords;
        this.direction = direction;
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
        final double height = (this.coords[3] - this.coords[1]) * this.scaling;
        final double width = (this.coords[2] - this.coords[0]) * this.scaling;

        // Half the longer side. For a 200 by 100 box the radius is 100, so the midpoint of the top
        // edge, 50 away, gets endVal 0.5.
        final double radius = width > height ? width / 2 : height / 2;

        final WritableRaster raster = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).getRaster();

        // Writes straight into the raster's backing array, one packed ARGB int per pixel in
        // row-major order.
        final int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();

        int pos = 0;

        int[] fCol;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                fCol = interpolate(x + xstart, y + ystart, radius , width, height);

                // Components stay within 0..255 because endVal is clamped, so the shifts never
                // overlap.
                data[pos++] = (0xff000000 | (fCol[0] << 16) | (fCol[1] << 8) | (fCol[2]));
            }
        }

        return raster;
    }

    /**
     * Colour at a pixel depends on its distance from the box centre. A direction of -1 swaps the
     * colours, so the start colour lies at the centre only for other values.
     */
    private int[] interpolate(int x, int y, final double radius, final double width, final double height) {
        int startCol = this.startColor.getRGB();
        int endCol = this.endColor.getRGB();

        if (direction == -1) {
            final int temp = startCol;
            startCol = endCol;
            endCol = temp;
        }

        final int sr = ((startCol >> 16) & 0xff);
        final int sg = ((startCol >> 8) & 0xff);
        final int sb = (startCol & 0xff);

        final int er = ((endCol >> 16) & 0xff);
        final int eg = ((endCol >> 8) & 0xff);
        final int eb = (endCol & 0xff);

        x = (int) (x - (this.coords[0] * this.scaling + offX));
        y = (int) (y - (pHeight - this.coords[3] * this.scaling + offY));

        double pRadius = Math.sqrt(Math.pow(width / 2 - x, 2) + Math.pow(height / 2 - y, 2));

        // At the exact centre the distance is treated as 1 pixel.
        if (pRadius == 0) {
            pRadius = 1;
        }

        double endVal = pRadius / radius;

        double startVal = 1 - endVal;

        // Corners and pixels beyond the radius take the end colour.
        if (endVal > 1) {
            endVal = 1;
            startVal = 0;
        }

        final int fr = (int) ((sr * startVal) + (er * endVal));
        final int fg = (int) ((sg * startVal) + (eg * endVal));
        final int fb = (int) ((sb * startVal) + (eb * endVal));

        return new int[]{fr, fg, fb};

    }
}
