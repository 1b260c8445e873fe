package com.fenrevia.image.jpeg;

/**
 * One component of a JPEG scan header.
 */
public class Component {

    /** Component selector: the id of the frame component. */
    public int lsComp;

    /** DC (lossless) Huffman table index, 0 to 3. */
    public int lsDC;

    /** AC Huffman table index, 0 to 3. */
    public int lsAC;
}
