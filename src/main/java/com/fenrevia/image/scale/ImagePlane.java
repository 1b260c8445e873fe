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
     * Index is w + h * width, row by row, so w must stay below width or it reads into the next
     * row.
     */
    float getValue(final int w, final int h) {

        return this.buffer[(w + h * this.width)];

    }

    void setValue(final int w, final int h, final float v) {

        this.buffer[(w + h * this.width)] = v;

    }

    void setValueIndexed(final int i, final float v) {

        this.buffer[i] = v;

    }


}
