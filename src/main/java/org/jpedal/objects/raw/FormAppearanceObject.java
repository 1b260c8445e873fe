package org.jpedal.objects.raw;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * A form widget's dictionary values: type, flags, rectangle, the values its appearance is
 * painted from (background colour, border stroke, matte border details) and the painted
 * appearance image.
 */
public class FormAppearanceObject {

    /**
     * Values are stored by integer key, and setting a key again replaces its old value.
     */
    private final Map<Integer, float[]> floatArrays = new HashMap<>();
    private final Map<Integer, Integer> intNumbers = new HashMap<>();
    private final Map<Integer, FormAppearanceObject> dictionaries = new HashMap<>();

    private int type;
    private int flags;
    /**
     * Starts as an empty rectangle at 0,0, so getBoundingRectangle never returns null.
     */
    private Rectangle bounds = new Rectangle();
    private int borderStroke;
    private int[] matteBorderDetails;
    private BufferedImage appearanceImage;

    public void setType(final int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets or clears field flag bit (1-based, as PDF numbers them).
     */
    public void setFlag(final int bit, final boolean value) {
        if (value) {
            // Bit 1 is the lowest bit, e.g. bit 13 sets 4096. Java masks int shifts to 5 bits, so
            // bit 33 acts as bit 1 and bit 0 acts as bit 32.
            flags |= 1 << (bit - 1);
        } else {
            flags &= ~(1 << (bit - 1));
        }
    }

    public void setFieldFlags(final int bit, final boolean value) {
        setFlag(bit, value);
    }

    public boolean isFlagSet(final int bit) {
        return (flags & 1 << (bit - 1)) != 0;
    }

    /**
     * The widget rectangle in page space: x, y of the bottom edge, width, height.
     */
    public void setXYWH(final double[] xywh) {
        // X and y are truncated, but width and height are rounded. For example, 10.7, 20.9, 50.5,
        // 30.4 give 10, 20, 51, 30. The array needs at least four values.
        bounds = new Rectangle((int) xywh[0], (int) xywh[1], (int) Math.round(xywh[2]), (int) Math.round(xywh[3]));
    }

    public Rectangle getBoundingRectangle() {
        return bounds;
    }

    public void setFloatArray(final int key, final float[] value) {
        floatArrays.put(key, value);
    }

    public float[] getFloatArray(final int key) {
        return floatArrays.get(key);
    }

    public void setIntNumber(final int key, final int value) {
        intNumbers.put(key, value);
    }

    public int getInt(final int key) {
        final Integer value = intNumbers.get(key);
        // A missing key gives -1, which cannot be told apart from a stored -1.
        return value == null ? -1 : value;
    }

    /**
     * The sub-dictionary under key, created on first use.
     */
    public FormAppearanceObject getDictionary(final int key) {
        // Later calls return the same child, so changes made to it are kept.
        return dictionaries.computeIfAbsent(key, k -> new FormAppearanceObject());
    }

    /**
     * Takes the colour as "r,g,b" (or "r g b") in 0-255 and keeps it under 4631.
     */
    public void setBackgroundColor(final String rgb) {
        // Commas and any whitespace both separate values, e.g. " 255, 0 128" gives 255, 0, 128.
        // Missing components stay 0, extra ones are ignored, and empty or non-numeric text throws
        // NumberFormatException. Values are kept in 0-255, not scaled.
        final String[] parts = rgb.trim().split("[,\\s]+");
        final float[] color = new float[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            color[i] = Float.parseFloat(parts[i]);
        }
        setFloatArray(4631, color);
    }

    /**
     * Takes an XFA edge stroke name and keeps the border style code the appearance painters
     * switch on.
     */
    public void setBorderStroke(final String stroke) {
        // A null stroke throws NullPointerException. Any unknown name, "solid" included, gives 0.
        switch (stroke) {
            case "dashed":
                borderStroke = 1;
                break;
            case "dotted":
                borderStroke = 2;
                break;
            case "dashDot":
                borderStroke = 3;
                break;
            case "dashDotDot":
                borderStroke = 4;
                break;
            case "lowered":
                borderStroke = 6;
                break;
            case "raised":
                borderStroke = 7;
                break;
            case "etched":
                borderStroke = 8;
                break;
            case "embossed":
                borderStroke = 9;
                break;
            default: // solid
                borderStroke = 0;
                break;
        }
    }

    public int getBorderStroke() {
        return borderStroke;
    }

    /**
     * Per-edge flags, top, right, bottom, left; a non-zero entry draws that side.
     */
    public void setMatteBorderDetails(final int[] details) {
        // The array is kept without copying, so later changes made by the caller show here.
        matteBorderDetails = details;
    }

    public int[] getMatteBorderDetails() {
        return matteBorderDetails;
    }

    public void setAppearanceImage(final BufferedImage image) {
        appearanceImage = image;
    }

    public BufferedImage getAppearanceImage() {
        return appearanceImage;
    }
}
