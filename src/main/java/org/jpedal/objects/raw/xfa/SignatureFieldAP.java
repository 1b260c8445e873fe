/*
 * Paints signature-field appearances into an image. Style 0 draws only a small pointer shape at
 * the image's top-left corner, style 6 draws a sunken white box with that pointer inset by 4
 * pixels, and any other style paints nothing. The pointer is sized from the image dimensions and
 * drawn with antialiasing through its own Graphics2D, after the box layers so that it lies on top.
 */
package org.jpedal.objects.raw.xfa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

/**
 * Appearance image generation for Signature form fields.
 *
 */
class SignatureFieldAP {

    /**
     * Fixed pure-white interior fill for the bevelled field.
     */
    private static final Color acrobatColor = new Color(255, 255, 255);

    static void draw(BufferedImage bi, FormAppearanceObject widgetAP) {

        int borderStyle = widgetAP.getBorderStroke();

        switch (borderStyle) {

            case 0:
                drawSignatureArrow(bi, 0, 0);
                break;

            case 6:
                drawSignatureField(bi);
                break;

            default:
                break;
        }
    }

    private static void drawSignatureField(BufferedImage bi) {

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
        imgGraphics.fill(new Rectangle2D.Double(2, 2, width - 4,
                height - 4));

        imgGraphics.setColor(lgray);
        // Same bands as the text-field bevel: a black rim, dark gray on the top and left, light
        // gray on the right and bottom, and then a white interior from 4 to width-4.
        imgGraphics.fill(new Rectangle2D.Double(4, 4, width - 6,
                height - 6));

        imgGraphics.setColor(acrobatColor);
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

        // Called after all the fills so the pointer is not covered; the 4, 4 offset places it at
        // the inner corner of the bevel.
        drawSignatureArrow(bi, 4, 4);
        imgGraphics.dispose();
    }

    private static void drawSignatureArrow(BufferedImage bi, int xoffset, int yoffset) {

        final Graphics2D imgGraphics = bi.createGraphics();

        final double width = bi.getWidth();
        final double height = bi.getHeight();

        imgGraphics.setColor(new Color(243, 136, 111));
        imgGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // arrow size is proportional to the field size
        double x1 = 0;
        double y1 = 0;
        // Example: a field 87 wide and 30 high gives x2 = 4, x3 = 6, y3 = 2 and y4 = 4. That makes
        // a five-point shape 6 wide and 4 tall, a rectangle whose right side comes to a point at
        // (6, 2).
        double x2 = x1 + (width / 21.75);
        double x3 = x2 + (x2 / 2);
        double y3 = y1 + (height / 15);
        double y4 = y3 * 2;

        double[][] points = new double[][]{{x1, y1}, {x2, y1}, {x3, y3},
                {x2, y4}, {x1, y4}};

        GeneralPath arrow = new GeneralPath();

        arrow.moveTo(points[0][0], points[0][1]);

        for (int k = 1; k < points.length; k++) {
            arrow.lineTo(points[k][0], points[k][1]);
        }

        arrow.closePath();
        // A pure translation by the offset, with scale and shear left at identity.
        arrow.transform(new AffineTransform(1f, 0f, 0f, 1f, xoffset, yoffset));

        imgGraphics.fill(arrow);
        imgGraphics.dispose();

    }
}
