// Stand-in for the PDF renderer's path object: a path builder over java.awt.geom.Path2D.
package org.jpedal.objects;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/**
 * A path in page space, built point by point or wrapping a finished shape.
 */
public class SwingShape {

    private final Path2D.Float path = new Path2D.Float();

    public SwingShape() {
    }

    /**
     * Wraps a finished shape.
     */
    public SwingShape(final Shape shape) {
        path.append(shape, false);
    }

    public void moveTo(final float x, final float y) {
        path.moveTo(x, y);
    }

    public void lineTo(final float x, final float y) {
        path.lineTo(x, y);
    }

    public void closeShape() {
        path.closePath();
    }

    public void appendRectangle(final float x, final float y, final float w, final float h) {
        path.moveTo(x, y);
        path.lineTo(x + w, y);
        path.lineTo(x + w, y + h);
        path.lineTo(x, y + h);
        path.closePath();
    }

    /**
     * Returns the path transformed by the matrix; scaling and mode are not used.
     */
    public Shape generateShapeFromPath(final float[][] ctm, final float scaling, final int mode) {
        return new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]).createTransformedShape(path);
    }

    /**
     * The path as built.
     */
    public Shape getShape() {
        return path;
    }
}
