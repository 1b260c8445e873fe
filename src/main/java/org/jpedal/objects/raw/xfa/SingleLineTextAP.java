/*
 * Paints the frame and background of a single-line text field into an image from the appearance
 * object's background colour, matte border flags and border style. A non-null matte array sends
 * drawing to the matte painter, and the style is then never read. Otherwise style 6 gives a sunken
 * bevelled box, and other styles change nothing. Painting is done in layers, with later fills
 * covering earlier ones.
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
 * Appearance image generation for SingleLine text form fields.
 *
 */
class SingleLineTextAP {

    /**
     * Draws the appearance of a single-line text field into the image.
     */
    public static void draw(BufferedImage bi, FormAppearanceObject widgetAP) {

        Color bgColor = Color.WHITE;

        // background colour entry
        float[] bgCol = widgetAP.getFloatArray(4631);
        if (bgCol != null) {
            // Components are truncated to int and must lie in 0..255, or the Color constructor
            // throws; the array must hold at least three values.
            bgColor = new Color((int) bgCol[0], (int) bgCol[1], (int) bgCol[2]);
        }

        int[] mbdetails = widgetAP.getMatteBorderDetails();

        if (mbdetails != null)
            drawMattedTextField(bi, mbdetails, bgColor);

        else {

            int borderStyle = widgetAP.getBorderStroke();

            switch (borderStyle) {
                case 6:
                    drawSingleLineField(bi, bgColor);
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

        // White is not filled, so the image keeps its existing pixels inside the border.
        if (bg.getRed() != 255 ||
                bg.getGreen() != 255 ||
                bg.getBlue() != 255) {
            imgGraphics.setColor(bg);
            imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));
        }

        imgGraphics.setColor(Color.BLACK);

        // Matte border stroke width
        final BasicStroke bs = new BasicStroke(6);
        // The stroke is centred on lines drawn along the image edges, so only about its inner
        // half, roughly 3 pixels, is visible.
        imgGraphics.setStroke(bs);

        // one entry per side: top, right, bottom, left
        for (int i = 0; i < mbdetails.length; i++) {
            // Zero means that side has no border; entries beyond index 3 match no case and draw
            // nothing.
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
    }

    private static void drawSingleLineField(BufferedImage bi, Color bg) {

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
        // Layering with height 30: black covers 0..30, dark gray 2..28, light gray 4..28 and the
        // background 4..26. Inside the black rim, the top and left show a dark band and the right
        // and bottom a light one.
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width - 4,
                height - 4));

        imgGraphics.setColor(lgray);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 8,
                height - 8));

        /*
         * Upper-right corner
         */
        imgGraphics.setColor(lgray);
        // Light gray covers the lower-right half of the 2x2 corner squares, where the dark and
        // light bands meet, giving a diagonal join.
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
    }
}
