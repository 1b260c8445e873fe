/*
 * Paints the frame and background of a multi-line text field into a caller-supplied image, using
 * the background colour, matte border flags and border style from the appearance object. A
 * non-null matte array always takes the matte path, and the border style is then never read.
 * Otherwise only style 6 paints a sunken bevelled box, and any other style leaves the image as it
 * was. Each painter opens its own Graphics2D on the image and paints in layers, so later fills
 * cover earlier ones.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

/**
 * Appearance image generation for MultiLine text form fields.
 *
 */
class MultiLineTextAP {

    /**
     * Draws the appearance of a multi-line text field into the image.
     */
    public static void draw(BufferedImage bi, FormAppearanceObject widgetAP) {

        Color bgColor = Color.WHITE;

        // background colour entry
        float[] bgCol = widgetAP.getFloatArray(4631);
        if (bgCol != null) {
            // Components are truncated to int and used directly as 0..255 channels; the Color
            // constructor throws if any falls outside that range, and the array needs at least
            // three entries.
            bgColor = new Color((int) bgCol[0], (int) bgCol[1], (int) bgCol[2]);
        }

        int[] mbdetails = widgetAP.getMatteBorderDetails();

        if (mbdetails != null)
            drawMattedTextField(bi, mbdetails, bgColor);

        else {

            int borderStyle = widgetAP.getBorderStroke();

            switch (borderStyle) {
                case 6:
                    drawMultiLineField(bi, bgColor);
                    break;

                default:
                    break;
            }
        }
    }

    private static void drawMattedTextField(BufferedImage bi, int[] mbdetails, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        // Pure white is not painted, so the image keeps whatever pixels it already held behind the
        // border.
        if (bg.getRed() != 255 ||
                bg.getGreen() != 255 ||
                bg.getBlue() != 255) {
            imgGraphics.setColor(bg);
            imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));
        }

        imgGraphics.setColor(Color.BLACK);

        // Matte border stroke width
        final BasicStroke bs = new BasicStroke(6);
        // The 6-unit stroke is centred on each edge line, so about half of it falls outside the
        // image and roughly 3 pixels of border show.
        imgGraphics.setStroke(bs);

        // one entry per side: top, right, bottom, left
        for (int i = 0; i < mbdetails.length; i++) {
            // A zero flag leaves that side undrawn; indices past 3 match no case and are ignored.
            if (mbdetails[i] == 0)
                continue;

            switch (i) {
                case 0:
                    imgGraphics.drawLine(0, 0, width, 0);
                    break;
                case 1:
                    imgGraphics.drawLine(width, 0, width, height);
                    break;
                case 2:
                    imgGraphics.drawLine(width, height, 0, height);
                    break;
                case 3:
                    imgGraphics.drawLine(0, height, 0, 0);
                    break;
            }
        }
        imgGraphics.dispose();
    }

    private static void drawMultiLineField(BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        final Color darkgray = new Color(128, 128, 128);
        final Color lgray = new Color(212, 208, 200);

        int[] xpoints, ypoints;
        Polygon p;

		/*
         * Draw background
		 */
        imgGraphics.setColor(Color.BLACK);
        imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));

        imgGraphics.setColor(darkgray);
        // Layering with width 100: black covers 0..100, dark gray 2..98, light gray 4..98 and the
        // background 4..96. That leaves a 2-pixel black rim, a dark band on the top and left and a
        // light band on the right and bottom, the sunken bevel.
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width - 4,
                height - 4));

        imgGraphics.setColor(lgray);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 8,
                height - 8));

        imgGraphics.setColor(lgray);
        // Upper-right corner
        xpoints = new int[]{width - 4, width - 2, width - 2};
        ypoints = new int[]{4, 2, 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

		/*
		 * Bottom-left corner
		 */
        imgGraphics.setColor(lgray);
        xpoints = new int[]{2, 4, 4};
        ypoints = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);
        imgGraphics.dispose();
    }
}
