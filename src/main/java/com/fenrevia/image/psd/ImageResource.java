/*
 * Describes one PSD image resource: its id, its name, and the start position and even-padded
 * length of its data in the stream.
 */
package com.fenrevia.image.psd;

class ImageResource {

    public int id;
    public String name;
    public int offset;
    public int len;

    @Override
    public String toString() {
        return "ImageResource{" + "id=" + id + ", name=" + name + ", offset=" + offset + ", len=" + len + '}';
    }
}
