package com.fenrevia.image.wmf;

/**
 * An entry of the WMF object table: where the record that created the object lies.
 */
class GraphicObject {

    /** function code of the creating record */
    final int record;
    /** kind of object: index into Info.selected */
    final int type;
    /** reader position of the record's parameters */
    final int offset;
    /** size of the whole record in bytes */
    final int len;

    /**
     * Only positions are stored; the object itself is parsed from offset by its own class.
     */
    GraphicObject(final int record, final int type, final int offset, final int len) {
        this.record = record;
        this.type = type;
        this.offset = offset;
        this.len = len;
    }
}
