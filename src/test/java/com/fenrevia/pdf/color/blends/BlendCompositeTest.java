package com.fenrevia.pdf.color.blends;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Each test paints one source pixel onto a 1x1 backdrop, so every expected value is a single ARGB
 * pixel worked out by hand from the blend formula and the alpha.
 */
class BlendCompositeTest {

    private static final int SOURCE = 0xff4080c0;
    private static final int GREY = 0xff808080;

    /**
     * Fills a one-pixel backdrop with the source colour through the composite and returns the
     * pixel.
     */
    private static int paint(final int backdrop, final int mode, final float alpha) {
        // TYPE_INT_ARGB stores straight colour, so setRGB and getRGB read and write the pixel
        // unconverted and the expected values need no premultiplying.
        final BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, backdrop);
        final Graphics2D g2 = image.createGraphics();
        g2.setComposite(new BlendComposite(mode, alpha));
        g2.setColor(new Color(SOURCE, true));
        g2.fillRect(0, 0, 1, 1);
        g2.dispose();
        return image.getRGB(0, 0);
    }

    @Test
    void multiplyAndScreenGiveTheBlendFormulasColours() {
        // multiply 0x40*0x80/255 = 0x20, screen 0x40+0x80-0x20 = 0x9f, per channel
        assertEquals(0xff204060, paint(GREY, BlendComposite.MULTIPLY, 1));
        assertEquals(0xff9fbfdf, paint(GREY, BlendComposite.SCREEN, 1));
    }

    @Test
    void whiteBackdropGivesEachModesValueAtWhite() {
        // screen 1 + s - s = 1, difference 1 - s (0x40 -> 0xbf, truncated 0x7e and 0x3e), multiply s
        assertEquals(0xffffffff, paint(0xffffffff, BlendComposite.SCREEN, 1));
        assertEquals(0xffbf7e3e, paint(0xffffffff, BlendComposite.DIFFERENCE, 1));
        assertEquals(SOURCE, paint(0xffffffff, BlendComposite.MULTIPLY, 1));
    }

    @Test
    void constantAlphaScalesTheSource() {
        // half of the backdrop and half of the multiplied colour: (0x80 + 0x20) / 2 = 0x50
        assertEquals(0xff506070, paint(GREY, BlendComposite.MULTIPLY, 0.5f));
        // Alpha 0 must leave the backdrop exactly as it was, whatever the mode gives.
        assertEquals(GREY, paint(GREY, BlendComposite.MULTIPLY, 0));
    }

    @Test
    void sourceOverAnEmptyBackdropIsTheSource() {
        // With backdrop alpha 0 the blend mode has no effect, so even multiply returns the source
        // unchanged.
        assertEquals(SOURCE, paint(0, BlendComposite.MULTIPLY, 1));
        // half alpha over nothing keeps the colour, with the alpha halved
        assertEquals(0x7f4080c0, paint(0, BlendComposite.SCREEN, 0.5f));
    }

    @Test
    void premultipliedSourceIsBlendedAsStraightColour() {
        // 0x80204060 premultiplied is 0x804080c0 straight, half over the grey backdrop
        final BufferedImage src = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
        // setDataElements stores the premultiplied int as given; setRGB would treat it as straight
        // colour and premultiply it again.
        src.getRaster().setDataElements(0, 0, new int[]{0x80204060});
        final BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, GREY);
        final Graphics2D g2 = image.createGraphics();
        g2.setComposite(new BlendComposite(BlendComposite.MULTIPLY, 1));
        g2.drawImage(src, 0, 0, null);
        g2.dispose();
        // Alpha 0x80 is 128/255, slightly over half, so red is 0x80 - 0x60 * 128/255 = 79.8,
        // truncated to 0x4f rather than 0x50.
        assertEquals(0xff4f5f6f, image.getRGB(0, 0));
    }

    @Test
    void premultipliedDestinationGetsPremultipliedColour() {
        // half source over half grey: alpha 0xbf and straight 0x4a6a8a, times 0.75 as stored
        final BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);
        // Stored raw, 0x40 at alpha 0x80 is the grey backdrop at about half opacity.
        image.getRaster().setDataElements(0, 0, new int[]{0x80404040});
        final Graphics2D g2 = image.createGraphics();
        g2.setComposite(new BlendComposite(BlendComposite.MULTIPLY, 1));
        g2.setColor(new Color(0x804080c0, true));
        g2.fillRect(0, 0, 1, 1);
        g2.dispose();
        // getDataElements returns the stored premultiplied int; getRGB would convert it back to
        // straight colour.
        assertEquals(0xbf374f68, ((int[]) image.getRaster().getDataElements(0, 0, null))[0]);
    }
}
