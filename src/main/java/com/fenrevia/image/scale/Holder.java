/*
 * Groups a two-dimensional grid of image planes with a block width and height.
 */
package com.fenrevia.image.scale;

class Holder {
    ImagePlane[][] inputBlocks;
    int blockW, blockH;
}
