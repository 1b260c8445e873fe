package com.fenrevia.image.wmf;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WmfDecoderTest {

    /**
     * Coordinates in records run y before x: origin (-500,-400), extent 1000 wide by 800 high.
     * Rectangle and ellipse take bottom, right, top, left.
     */
    private static final int[] WINDOW_ORG = {523, -400, -500};
    private static final int[] WINDOW_EXT = {524, 800, 1000};
    /**
     * Colours split across two words: the low word holds red then green, the high word holds blue.
     */
    private static final int[] BLUE_PEN_0 = {762, 0, 0, 0, 0x0000, 0x00FF};
    /**
     * Selects name objects by creation order; in PICTURE that is pen 0, red brush 1, green brush
     * 2, font 3.
     */
    private static final int[] RED_BRUSH = {764, 0, 0x00FF, 0x0000, 0};

    /**
     * Window (-500,-400) 1000x800: a rectangle and a triangle in red with a blue pen of width 0, a green
     * ellipse at negative coordinates, and "Hi!" (odd length) in a 60-unit bold font at (-400, 300).
     */
    private static final int[][] PICTURE = {WINDOW_ORG, WINDOW_EXT, BLUE_PEN_0, RED_BRUSH, {301, 0}, {301, 1},
        {1051, -150, -250, -350, -450},
        {804, 3, -200, -350, 0, -350, -100, -150},
        {764, 0, 0xA000, 0, 0}, {301, 2},
        {1048, -150, 400, -350, 100},
        {763, -60, 0, 0, 0, 700, 0, 0, 0, 0, 'D' | 'i' << 8, 'a' | 'l' << 8, 'o' | 'g' << 8, 0}, {301, 3},
        {1313, 3, 'H' | 'i' << 8, '!', 300, -400}};

    /**
     * Builds a WMF from records given as {function, parameter words...}, ending it with the end record.
     */
    private static byte[] wmf(final boolean placeable, final int[]... records) {
        // 1024 bytes cover every picture here; the result is trimmed to the bytes written.
        final ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        if (placeable) { // bounding box (-500,-400)-(500,400), 480 units an inch
            // Words after the key: handle, left, top, right, bottom, units per inch, then a
            // reserved 32-bit zero.
            b.putInt(0x9AC6CDD7);
            for (final int w : new int[]{0, -500, -400, 500, 400, 480, 0, 0}) {
                b.putShort((short) w);
            }
            // The checksum XORs the ten 16-bit words before it, key included.
            short sum = 0;
            for (int i = 0; i < 10; i++) {
                sum ^= b.getShort(i * 2);
            }
            b.putShort(sum);
        }
        // Nine-word header with version 0x300; the file size words stay 0.
        for (final int w : new int[]{1, 9, 0x300, 0, 0, 8, 0, 0, 0}) {
            b.putShort((short) w);
        }
        for (final int[] r : records) {
            // Size counts 16-bit words: two for the size itself, one for the function, plus
            // r.length - 1 parameters.
            b.putInt(r.length + 2).putShort((short) r[0]);
            for (int i = 1; i < r.length; i++) {
                b.putShort((short) r[i]);
            }
        }
        // End record: three words, function 0.
        b.putInt(3).putShort((short) 0);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** colour at logical (x,y) moved by (dx,dy) pixels, for a picture drawn at scale s */
    private static int rgb(final BufferedImage img, final float s, final int x, final int y, final int dx, final int dy) {
        // x + 500 and y + 400 are offsets from the window origin (-500,-400), scaled by s.
        return img.getRGB(Math.round((x + 500) * s) + dx, Math.round((y + 400) * s) + dy);
    }

    /** the thin pen straddles the edge, so the pixel just outside is tinted blue */
    private static boolean isBlue(final int rgb) {
        // Blue must exceed both red and green by more than 40.
        return (rgb & 0xFF) - (rgb >> 16 & 0xFF) > 40 && (rgb & 0xFF) - (rgb >> 8 & 0xFF) > 40;
    }

    private static void checkPicture(final BufferedImage img, final float s) {
        assertEquals(0xFFFF0000, rgb(img, s, -350, -250, 0, 0)); // inside the rectangle
        assertTrue(isBlue(rgb(img, s, -450, -250, -1, 0))); // its left outline
        assertEquals(0xFFFF0000, rgb(img, s, -100, -300, 0, 0)); // inside the triangle
        assertTrue(isBlue(rgb(img, s, -100, -350, 0, -1))); // its top outline
        assertEquals(0xFF00A000, rgb(img, s, 250, -250, 0, 0)); // inside the ellipse
        assertTrue(isBlue(rgb(img, s, 100, -250, -1, 0))); // its left end
        assertEquals(0xFFFFFFFF, rgb(img, s, 250, 100, 0, 0)); // empty ground

        // text: black (the starting text colour) in the 60-unit box right of and above the start point
        int dark = 0;
        for (int x = -400; x < -250; x += 2) {
            for (int y = 240; y < 300; y += 2) {
                final int c = rgb(img, s, x, y, 0, 0);
                if (((c >> 16 & 0xFF) | (c >> 8 & 0xFF) | (c & 0xFF)) < 64) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 40, "text pixels: " + dark);
    }

    @Test
    void readsPictureWithPlaceableHeader() throws Exception {
        final BufferedImage img = new WmfDecoder().read(wmf(true, PICTURE));
        // 1000 units at 480 per inch drawn at 96 per inch gives 1000 * 96 / 480 = 200, and 800
        // gives 160, hence s = 0.2.
        assertEquals(200, img.getWidth());
        assertEquals(160, img.getHeight());
        checkPicture(img, 0.2f);
    }

    @Test
    void readsPictureWithoutPlaceableHeader() throws Exception {
        final BufferedImage img = new WmfDecoder().read(wmf(false, PICTURE));
        // Without the placeable header the window extent sets the size, one pixel per unit.
        assertEquals(1000, img.getWidth());
        assertEquals(800, img.getHeight());
        checkPicture(img, 1);
    }

    @Test
    void drawsNullPenHollowAndHatchedBrushes() throws Exception {
        // Object slots here: null pen 0, red brush 1, blue pen 2, hollow brush 3, cross-hatch
        // brush 4.
        final BufferedImage img = new WmfDecoder().read(wmf(true, WINDOW_ORG, WINDOW_EXT,
            new int[]{762, 5, 0, 0, 0x0000, 0x00FF}, RED_BRUSH, new int[]{301, 0}, new int[]{301, 1}, // null pen, red brush
            new int[]{1051, -150, -250, -350, -450},
            BLUE_PEN_0, new int[]{764, 1, 0x00FF, 0, 0}, new int[]{301, 2}, new int[]{301, 3}, // blue pen, hollow brush
            new int[]{1051, -150, 0, -350, -200},
            new int[]{764, 2, 0x00FF, 0, 4}, new int[]{301, 4}, // red cross-hatch brush
            new int[]{1051, -150, 250, -350, 50}));

        assertFalse(isBlue(rgb(img, 0.2f, -450, -250, -1, 0))); // no outline from the null pen
        assertEquals(0xFFFF0000, rgb(img, 0.2f, -350, -250, 0, 0));
        assertTrue(isBlue(rgb(img, 0.2f, -200, -250, -1, 0))); // outline of the hollow rectangle
        assertEquals(0xFFFFFFFF, rgb(img, 0.2f, -100, -250, 0, 0)); // and no fill

        int red = 0;
        int white = 0;
        // A 5-unit step is one pixel at 0.2, so the row must hit both red hatch lines and white
        // gaps.
        for (int x = 100; x < 200; x += 5) { // a row of pixels through the hatched rectangle
            red += rgb(img, 0.2f, x, -250, 0, 0) == 0xFFFF0000 ? 1 : 0;
            white += rgb(img, 0.2f, x, -250, 0, 0) == 0xFFFFFFFF ? 1 : 0;
        }
        assertTrue(red > 0 && white > 0, red + " red, " + white + " white");
    }

    @Test
    void drawsPixelAndTransparentTextBackground() throws Exception {
        // The blue pen is 50 units wide. The font from PICTURE becomes slot 1, after the pen at
        // slot 0.
        final BufferedImage img = new WmfDecoder().read(wmf(true, WINDOW_ORG, WINDOW_EXT,
            new int[]{762, 0, 50, 0, 0x0000, 0x00FF}, new int[]{301, 0}, new int[]{531, -300, -400}, // line, wide blue pen
            new int[]{1055, 0x00FF, 0, 100, 200}, // red pixel at (200, 100)
            new int[]{513, 0xFF00, 0}, new int[]{258, 1}, // green background, transparent mode
            PICTURE[11], new int[]{301, 1}, PICTURE[13]));

        assertEquals(0xFFFF0000, rgb(img, 0.2f, 200, 100, 0, 0));
        assertEquals(0xFFFFFFFF, rgb(img, 0.2f, 200, 100, 2, 2)); // one pixel, not the pen's width
        for (int x = -400; x < -250; x += 5) { // no green box behind the text
            assertNotEquals(0xFF00FF00, rgb(img, 0.2f, x, 280, 0, 0), "x " + x);
        }
    }
}
