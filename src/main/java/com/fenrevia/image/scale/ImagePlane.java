package com.fenrevia.image.scale;

/**
 * Defines an image plane
 */
class ImagePlane {

    final float[] buffer;
    final int width;
    final int height;


    /**
     * The buffer holds width * height floats, starting at zero.
     */
    ImagePlane(final int width, final int height) {

        this.width = width;
        this.height = height;

        buffer = new float[width * height];

    }

    /**
     * Index is x + y * width, row by row, so x must stay below width or it reads into the next
     * row.
     */
    float getValue(final int x, final int y) {

        return this.buffer[(x + y * this.width)];

    }

    void setValue(final int x, final int y, final float v) {

        this.buffer[(x + y * this.width)] = v;

    }

    void setValueIndexed(final int i, final float v) {

        this.buffer[i] = v;

    }


}
