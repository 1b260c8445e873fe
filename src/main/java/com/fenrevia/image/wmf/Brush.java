package com.fenrevia.image.wmf;

import com.fenrevia.image.DataReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A brush read from the LogBrush object of a META_CREATEBRUSHINDIRECT record.
 */
class Brush {

    private static final int BS_NULL = 1;
    private static final int BS_HATCHED = 2;

    /** paint to fill with; null for a hollow brush */
    final Paint fill;

    Brush(final DataReader reader, final int offset) throws IOException {
        // LogBrush layout: style (2 bytes), colour as R, G, B and a reserved byte, then hatch (2
        // bytes).
        reader.moveTo(offset);
        final int style = reader.getU16();
        final Color color = new Color(reader.getU8(), reader.getU8(), reader.getU8());
        reader.skip(1);
        final int hatch = reader.getU16();

        // Any style other than null or hatched, pattern brushes included, falls back to the solid
        // colour.
        if (style == BS_NULL) {
            fill = null;
        } else if (style == BS_HATCHED) {
            fill = getHatch(color, hatch);
        } else {
            fill = color;
        }
    }

    /**
     * An 8x8 tile of hatch lines on a clear ground: 0 horizontal, 1 vertical, 2 and 3 diagonals, 4 cross, 5 diagonal cross.
     */
    private static Paint getHatch(final Color color, final int hatch) {
        // The tile starts transparent, so only the lines cover what is under the fill.
        final BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = tile.createGraphics();
        g.setColor(color);
        if (hatch == 0 || hatch == 4) {
            g.drawLine(0, 3, 7, 3);
        }
        if (hatch == 1 || hatch == 4) {
            g.drawLine(3, 0, 3, 7);
        }
        if (hatch == 2 || hatch == 5) {
            g.drawLine(0, 0, 7, 7);
        }
        if (hatch == 3 || hatch == 5) {
            g.drawLine(0, 7, 7, 0);
        }
        g.dispose();
        // The anchor rectangle matches the tile size, so the pattern repeats every 8 pixels from
        // the origin.
        return new TexturePaint(tile, new Rectangle(0, 0, 8, 8));
    }
}
