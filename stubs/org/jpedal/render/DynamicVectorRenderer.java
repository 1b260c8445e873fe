// Stand-in for the PDF renderer: paints shapes, images and text straight onto a page image's Graphics2D.
package org.jpedal.render;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import com.fenrevia.pdf.color.shading.ShadedPaint;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.SwingShape;

/**
 * Draws in page space (points, y upward, 1 point = 1 pixel) onto a Graphics2D, flipping y to the
 * image.
 */
public class DynamicVectorRenderer {

    private final Graphics2D g2;
    private final int pageHeight;
    private final AffineTransform flip;

    /**
     * Draws onto g2, whose image is pageHeight pixels high.
     */
    public DynamicVectorRenderer(final Graphics2D g2, final int pageHeight) {
        this.g2 = g2;
        this.pageHeight = pageHeight;
        this.flip = new AffineTransform(1, 0, 0, -1, 0, pageHeight);
    }

    /**
     * Strokes the shape with the stroke colour and line width (fill type 1) or fills it with the
     * non-stroke paint (fill type 2). cmd is not used.
     */
    public void drawShape(final SwingShape shape, final GraphicsState gs, final int cmd) {

        final Shape s = flip.createTransformedShape(shape.getShape());
        if (gs.getFillType() == 1) {
            g2.setPaint(gs.getStrokeColor());
            g2.setStroke(new BasicStroke(gs.getLineWidth()));
            g2.draw(s);
        } else if (gs.getFillType() == 2) {
            final Paint paint = gs.getNonstrokeColor();
            if (paint instanceof ShadedPaint) {
                ((ShadedPaint) paint).setCropH(pageHeight);
            }
            g2.setPaint(paint);
            g2.fill(s);
        }
    }

    /**
     * Draws the image with its lower-left corner at gs.x, gs.y, sized CTM[0][0] by CTM[1][1].
     */
    public void drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached, final String name, final int previousUse) {

        final int w = Math.round(gs.CTM[0][0]);
        final int h = Math.round(gs.CTM[1][1]);
        g2.drawImage(image, Math.round(gs.x), Math.round(pageHeight - gs.y - h), w, h, null);
    }

    /**
     * Draws text with its baseline starting at page point x, y.
     */
    public void drawText(final String text, final float x, final float y, final Font font, final Paint paint) {
        g2.setFont(font);
        g2.setPaint(paint);
        g2.drawString(text, x, pageHeight - y);
    }
}
