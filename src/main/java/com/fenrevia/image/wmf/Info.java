package com.fenrevia.image.wmf;

import java.awt.Color;

/**
 * State of a WMF picture while it is decoded: header, window and viewport, colours,
 * current point, the object table and the selected objects.
 */
class Info {

    // placeable header
    int hwmf;
    int[] boundingBox;
    int unitsPerInch;

    // META_HEADER
    int type;
    int headerSize;
    int version;
    /**
     * sizeLow and sizeHigh are the halves of the file size in 16-bit words: size = sizeHigh << 16
     * | sizeLow.
     */
    int sizeLow;
    int sizeHigh;
    int nObjects;
    int maxRecord;

    /** logical units to pixels */
    float scale;

    // window and viewport origin and extent, in logical units
    int wox;
    int woy;
    int wex;
    int wey;
    int vox;
    int voy;
    int vex;
    int vey;

    int bkMode;
    int mapmode;
    int fbro;
    int pfm;

    /** background colour for text; null until a record sets it */
    Color bgColor;
    /**
     * Text is drawn black until a record sets a colour.
     */
    Color textColor = Color.BLACK;

    /** object table, large enough for any 16-bit object count */
    final GraphicObject[] objects = new GraphicObject[65535];

    /** selected objects, indexed by GraphicObject.type (1 brush, 2 font, 3 palette, 4 pen, 5 region) */
    final GraphicObject[] selected = new GraphicObject[6];

    // current point, in pixels
    int curX;
    int curY;
}
