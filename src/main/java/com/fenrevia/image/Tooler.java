package com.fenrevia.image;

import java.awt.image.BufferedImage;

/**
 * Builds a BufferedImage pixel by pixel; the subclass fixes the image type and the value format.
 */
public abstract class Tooler {

    protected final BufferedImage image;
    protected final int width;

    protected Tooler(final BufferedImage image) {
        this.image = image;
        // Width is cached once because the subclasses index their pixel arrays by y * width + x.
        this.width = image.getWidth();
    }

    /**
     * Sets the pixel at column x and row y, counted from the top left.
     */
    public abstract void set(int x, int y, int value);

    /**
     * Returns the image the pixels are written to.
     */
    public BufferedImage getBufferedImage() {
        return image;
    }
}
