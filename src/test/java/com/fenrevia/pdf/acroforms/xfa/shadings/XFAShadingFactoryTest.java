package com.fenrevia.pdf.acroforms.xfa.shadings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;
import org.jpedal.render.DynamicVectorRenderer;
import org.junit.jupiter.api.Test;

class XFAShadingFactoryTest {

    /**
     * Fills the box (10,120)-(60,160) of a 200 pt high page, device rows 40 to 79, with the
     * shading through the renderer.
     */
    private static BufferedImage fill(final int xDir, final int yDir, final int type) {
        // The image is never cleared, so unpainted pixels stay black. Rows run 200 - 160 = 40 to
        // 200 - 120 - 1 = 79.
        final BufferedImage image = new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = image.createGraphics();
        final PdfPaint paint = XFAShadingFactory.createLinearXFAShading(new float[]{10, 120, 60, 160}, xDir, yDir,
            new PdfColor(255, 0, 0), new PdfColor(0, 0, 255), type);
        final GraphicsState gs = new GraphicsState();
        gs.setNonstrokeColor(paint);
        gs.setFillType(2);
        new DynamicVectorRenderer(g2, 200).drawShape(new SwingShape(new Rectangle2D.Float(10, 120, 50, 40)), gs, 83);
        return image;
    }

    /**
     * A linear shading runs from the start colour at the top to the end colour at the
     * bottom, a radial one from the centre to the corners.
     */
    @Test
    void paintsLinearAndRadialShadings() {
        // A vertical direction means colour changes by row only.
        final BufferedImage linear = fill(0, 1, XFAShadeContext.LINEARSHADE);
        assertEquals(0xff0000, linear.getRGB(30, 40) & 0xffffff);
        // The last row is close to the end colour but not exactly equal.
        assertEquals(0x0600f8, linear.getRGB(30, 79) & 0xffffff);
        // Row 85 is outside the box and stays black.
        assertEquals(0, linear.getRGB(30, 85) & 0xffffff);

        final BufferedImage radial = fill(1, 0, XFAShadeContext.RADIALSHADE);
        // (35,60) is the box centre, near the start colour.
        assertEquals(0xf4000a, radial.getRGB(35, 60) & 0xffffff);
        // The corner (10,40) takes the full end colour.
        assertEquals(0x0000ff, radial.getRGB(10, 40) & 0xffffff);
    }
}
