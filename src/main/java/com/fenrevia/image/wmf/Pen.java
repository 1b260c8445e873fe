package com.fenrevia.image.wmf;

import com.fenrevia.image.DataReader;

import java.awt.Color;
import java.io.IOException;

/**
 * A pen read from the LogPen object of a META_CREATEPENINDIRECT record.
 */
class Pen {

    private static final int PS_NULL = 5;

    /** width in logical units; 0 for a null pen, which draws nothing */
    final int width;
    final Color color;

    Pen(final DataReader reader, final int offset) throws IOException {
        reader.moveTo(offset);
        final int style = reader.getU16();
        // Read as signed, so 0xFFFF becomes -1.
        final int w = (short) reader.getU16();
        reader.skip(2); // y of the width point, unused
        color = new Color(reader.getU8(), reader.getU8(), reader.getU8());

        // The low four bits hold the line style; the higher bits carry end cap and join flags.
        if ((style & 0x0F) == PS_NULL) {
            width = 0;
        } else {
            width = w == 0 ? 1 : w; // width 0 is the one-pixel pen
        }
    }
}
