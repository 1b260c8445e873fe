// Stand-in for the PDF renderer's graphics state: the fields and setters the XFA drawing code uses.
package org.jpedal.objects;

import org.jpedal.color.PdfColor;
import org.jpedal.color.PdfPaint;

/**
 * Matrix, position, fill type, colours and line width of one drawing operation.
 */
public class GraphicsState {

    /**
     * Current transformation matrix, identity at start.
     */
    public float[][] CTM = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};

    /**
     * Page position (lower left) of a drawn image.
     */
    public float x, y;

    /**
     * The non-stroke colour, which is also the text colour.
     */
    public final ColorHolder nonstrokeColorSpace = new ColorHolder();

    /**
     * 1 strokes, 2 fills.
     */
    private int fillType;
    private PdfPaint strokeColor = new PdfColor(0, 0, 0);
    private float lineWidth = 1;

    public GraphicsState() {
    }

    /**
     * Starts with the page position x, y.
     */
    public GraphicsState(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public void setFillType(final int fillType) {
        this.fillType = fillType;
    }

    public int getFillType() {
        return fillType;
    }

    public void setStrokeColor(final PdfPaint strokeColor) {
        this.strokeColor = strokeColor;
    }

    public PdfPaint getStrokeColor() {
        return strokeColor;
    }

    /**
     * Sets the fill paint, a solid colour or a shading.
     */
    public void setNonstrokeColor(final PdfPaint nonstrokeColor) {
        nonstrokeColorSpace.setColor(nonstrokeColor);
    }

    public PdfPaint getNonstrokeColor() {
        return nonstrokeColorSpace.getColor();
    }

    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Holds the non-stroke paint, black at start.
     */
    public static class ColorHolder {

        private PdfPaint color = new PdfColor(0, 0, 0);

        public void setColor(final PdfPaint color) {
            this.color = color;
        }

        public PdfPaint getColor() {
            return color;
        }
    }
}
