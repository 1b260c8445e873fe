/*
 * Paints push-button appearances into an image according to the appearance object's border style:
 * solid, patterned, lowered, raised, etched or embossed. draw resolves a background colour,
 * falling back to mid gray, and sends the image to one painter. The bevelled painters share one
 * scheme: nested rectangles are filled from the outside in, each overwriting the last, and then
 * small corner triangles join adjacent bands diagonally. Each painter opens and disposes its own
 * Graphics2D.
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
 * Appearance image generation for Push button form fields.
 *
 */
class PushButtonAP {

    /**
     * Alternating dash and gap lengths, in image pixels because the graphics is untransformed; for
     * example, 15, 3 draws 15 pixels, skips 3, and the array then repeats.
     */
    private static final float[] patternDashed = new float[]{15, 3, 15, 3};
    private static final float[] patternDotted = new float[]{8, 3, 8, 3};
    private static final float[] patternDashDot = new float[]{15, 3, 8, 3};
    private static final float[] patternDashDotDot = new float[]{15, 3, 8, 3, 8, 3};


    public static void draw(FormAppearanceObject widgetAP, BufferedImage bi) {

        int borderStyle = widgetAP.getBorderStroke();

        // If no BG parameter was provided draw default gray
        Color backgroundColor = null;
        float[] bgCol = widgetAP.getFloatArray(4631);
        if (bgCol != null) {

            // Channels are truncated to int and must lie in 0..255, or the Color constructor
            // throws.
            backgroundColor = new Color((int) bgCol[0], (int) bgCol[1], (int) bgCol[2]);
        }
        if (backgroundColor == null)
            backgroundColor = new Color(150, 150, 150);

        // Values 0 and 5 both give the solid border, and 1 to 4 pick a dash array. Any value
        // without a case paints nothing and leaves the image as it was.
        switch (borderStyle) {

            case 0:
                drawPushButtonSolid(bi, backgroundColor);
                break;

            case 5:
                drawPushButtonSolid(bi, backgroundColor);
                break;

            case 6:
                drawPushButtonLowered(bi, backgroundColor);
                break;

            case 7:
                drawPushButtonRaised(bi, backgroundColor);
                break;

            case 8:
                drawPushButtonEtched(bi, backgroundColor);
                break;

            case 9:
                drawPushButtonEmbossed(bi, backgroundColor);
                break;

            case 1:
                drawPushButtonPattern(patternDashed, bi, backgroundColor);
                break;

            case 2:
                drawPushButtonPattern(patternDotted, bi, backgroundColor);
                break;

            case 3:
                drawPushButtonPattern(patternDashDot, bi, backgroundColor);
                break;

            case 4:
                drawPushButtonPattern(patternDashDotDot, bi, backgroundColor);
                break;
        }
    }

    /**
     * Draws the push button with a patterned border.
     */
    private static void drawPushButtonPattern(float[] pattern, BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        imgGraphics.setColor(bg);
        // With raised set, fill3DRect fills with the background and adds brighter top-left and
        // darker bottom-right edges derived from that colour.
        imgGraphics.fill3DRect(0, 0, width, height, true);

        imgGraphics.setColor(Color.BLACK);
        final BasicStroke bs = new BasicStroke(2,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10.0f, pattern, 0.0f);
        imgGraphics.setStroke(bs);
        // The rectangle runs to width and height, one pixel past the last column and row. On the
        // right and bottom only the inner half of the 2-pixel stroke lands in the image, as it
        // does at 0 on the left and top.
        imgGraphics.drawRect(0, 0, width, height);
        imgGraphics.dispose();
    }

    /**
     * Draws the push button with a raised border.
     */
    private static void drawPushButtonRaised(BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        final Color darkgray = new Color(128, 128, 128);

        int[] xpoints, ypoints;
        Polygon p;

		/*
         * Draw background
		 */
        imgGraphics.setColor(Color.BLACK);
        imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));

        imgGraphics.setColor(Color.WHITE);
        // With width 100: black covers 0..100, white 2..98, dark gray 4..98 and the background
        // 4..96. The result is a black rim, white bands on the top and left and dark bands on the
        // bottom and right, the raised bevel.
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width - 4,
                height - 4));

        imgGraphics.setColor(darkgray);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 8,
                height - 8));

        /*
         * Upper-right corner
         */
        imgGraphics.setColor(darkgray);
        // Dark gray fills the lower-right half of the 2x2 squares at the top-right and
        // bottom-left, where a white band meets a dark one, so the corners join diagonally.
        xpoints = new int[]{width - 4, width - 2, width - 2};
        ypoints = new int[]{4, 2, 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

		/*
		 * Bottom-left corner
		 */
        xpoints = new int[]{2, 4, 4};
        ypoints = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);
        imgGraphics.dispose();
    }

    /**
     * Draws the push button with a lowered border.
     */
    private static void drawPushButtonLowered(BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        final Color darkgray = new Color(128, 128, 128);

        int[] xpoints, ypoints;
        Polygon p;

        /*
         * Draw background
         */
        imgGraphics.setColor(Color.BLACK);
        imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));

        imgGraphics.setColor(darkgray);
        // Only the top and left get a dark gray band. The background fill from 4 to width-2 also
        // covers the right and bottom band, so this bevel has no light edge.
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width - 4,
                height - 4));

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(bg);
        // Upper-right corner
        xpoints = new int[]{width - 4, width - 2, width - 2};
        // Background-coloured triangles cut the dark band diagonally at the top-right and
        // bottom-left corners.
        ypoints = new int[]{4, 2, 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

		/*
         * Bottom-left corner
		 */
        xpoints = new int[]{2, 4, 4};
        ypoints = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);
        imgGraphics.dispose();
    }

    private static void drawPushButtonEtched(BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        final Color darkgray = new Color(128, 128, 128);

        int[] xpoints, ypoints;
        Polygon p;

		/*
		 * Draw background
		 */
        imgGraphics.setColor(darkgray);
        imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));

        imgGraphics.setColor(Color.WHITE);
        // This fill runs past the image edge and is clipped, so it covers everything from 2 onward
        // and leaves dark gray only in the top and left 2-pixel strip.
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width, height));

        imgGraphics.setColor(darkgray);
        // After this and the next fill, each side shows two bands. The top and left are dark gray
        // then white (0..2, 2..4), and the right and bottom are dark gray then white
        // (width-4..width-2, width-2..width), which gives the etched groove.
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 8,
                height - 8));

		/*
         * Upper-right corner
		 */
        imgGraphics.setColor(darkgray);
        xpoints = new int[]{width - 4, width - 2, width - 2};
        ypoints = new int[]{4, 2, 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

        imgGraphics.setColor(Color.WHITE);
        // Upper-right corner, outer edge
        p.translate(2, -2);
        imgGraphics.fillPolygon(p);

		/*
         * Bottom-left corner
		 */
        imgGraphics.setColor(darkgray);
        xpoints = new int[]{2, 4, 4};
        ypoints = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

        imgGraphics.setColor(Color.WHITE);
        // Bottom-left corner, outer edge
        p.translate(-2, 2);
        imgGraphics.fillPolygon(p);
        imgGraphics.dispose();

    }

    private static void drawPushButtonEmbossed(BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        final Color darkgray = new Color(128, 128, 128);

        int[] xpoints, ypoints;
        Polygon p;

		/*
		 * Draw background
		 */
        imgGraphics.setColor(darkgray);
        imgGraphics.fill(new Rectangle2D.Double(0, 0, width, height));

        imgGraphics.setColor(Color.BLACK);
        // Same layering as the etched style but with black in place of white, so every side shows
        // dark gray next to black.
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width, height));

        imgGraphics.setColor(darkgray);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 8,
                height - 8));

		/*
		 * Upper-right corner
		 */
        imgGraphics.setColor(darkgray);
        xpoints = new int[]{width - 4, width - 2, width - 2};
        ypoints = new int[]{4, 2, 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

        imgGraphics.setColor(Color.BLACK);
        // Upper-right corner, outer edge
        p.translate(2, -2);
        imgGraphics.fillPolygon(p);

		/*
         * Bottom-left corner
		 */
        imgGraphics.setColor(darkgray);
        xpoints = new int[]{2, 4, 4};
        ypoints = new int[]{height - 2, height - 2, height - 4};
        p = new Polygon(xpoints, ypoints, 3);
        imgGraphics.fillPolygon(p);

        imgGraphics.setColor(Color.BLACK);
        // Bottom-left corner, outer edge
        p.translate(-2, 2);
        imgGraphics.fillPolygon(p);
        imgGraphics.dispose();
    }

    /**
     * Draws the push button with a solid border.
     */
    private static void drawPushButtonSolid(BufferedImage bi, Color bg) {

        final int height = bi.getHeight();
        final int width = bi.getWidth();

        final Graphics2D imgGraphics = bi.createGraphics();

        imgGraphics.setColor(Color.BLACK);
        // The background inset by 2 on every side leaves a 2-pixel black frame; with width 100 the
        // fill covers 2..98.
        imgGraphics.fillRect(0, 0, width, height);

        imgGraphics.setColor(bg);
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width - 4,
                height - 4));
        imgGraphics.dispose();
    }
}
