package com.fenrevia.pdf.acroforms.xfa;

/**
 * A mutable rectangle used to lay out text pieces.
 */
public class XRect {

    /**
     * Height is set only by the four-argument constructor, and y changes only through moveFromY.
     */
    private double x, y, w, h;

    /**
     * All four values start at 0.
     */
    public XRect() {
    }

    public XRect(final double x, final double y, final double w, final double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public void setX(final double x) {
        this.x = x;
    }

    public void setW(final double w) {
        this.w = w;
    }

    /**
     * Adds dx to x.
     */
    public void moveFromX(final double dx) {
        x += dx;
    }

    /**
     * Adds dy to y.
     */
    public void moveFromY(final double dy) {
        y += dy;
    }
}
