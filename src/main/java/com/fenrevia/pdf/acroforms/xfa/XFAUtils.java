/*
 * Static helpers that turn XFA and CSS style strings into numbers: lengths become points, colour
 * strings become PdfColor values, and an image size is scaled to fit a box. The helpers keep no
 * state between calls. Input they cannot parse gives 0 for a length and null for a colour instead
 * of an exception.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jpedal.color.PdfColor;

/**
 * Measurement and colour helpers for XFA and CSS style values.
 */
public class XFAUtils {

    /**
     * Group 1 is an optionally signed number such as 12, 1.5 or .5, and group 2 is a lowercase
     * unit, which may be empty. Because matches() must cover the whole string, trailing text such
     * as "10pt x" gives no match.
     */
    private static final Pattern MEASUREMENT = Pattern.compile("([+-]?(?:\\d+\\.?\\d*|\\.\\d+))\\s*([a-z]*)");

    /**
     * Each component accepts one to three digits, so rgb(300,0,0) still matches; the range check
     * comes after the match.
     */
    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)");

    private static final Map<String, int[]> COLOR_NAMES = new HashMap<>();

    static {
        // The array holds alternating name and packed 0xRRGGBB entries that the loop below splits
        // into pairs.
        final Object[] names = {
            "black", 0x000000, "silver", 0xc0c0c0, "gray", 0x808080, "grey", 0x808080, "white", 0xffffff,
            "maroon", 0x800000, "red", 0xff0000, "purple", 0x800080, "fuchsia", 0xff00ff, "magenta", 0xff00ff,
            "green", 0x008000, "lime", 0x00ff00, "olive", 0x808000, "yellow", 0xffff00, "navy", 0x000080,
            "blue", 0x0000ff, "teal", 0x008080, "aqua", 0x00ffff, "cyan", 0x00ffff, "orange", 0xffa500,
            "brown", 0xa52a2a, "pink", 0xffc0cb, "darkgray", 0xa9a9a9, "darkgrey", 0xa9a9a9,
            "lightgray", 0xd3d3d3, "lightgrey", 0xd3d3d3, "darkblue", 0x00008b, "darkred", 0x8b0000,
            "darkgreen", 0x006400
        };
        for (int i = 0; i < names.length; i += 2) {
            final int rgb = (Integer) names[i + 1];
            // Shifting splits a packed value into red, green and blue; for example, 0x123456 gives
            // {0x12, 0x34, 0x56}.
            COLOR_NAMES.put((String) names[i], new int[]{rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff});
        }
    }

    /**
     * Converts a length such as "10pt", "0.5in", "25.4mm", "2cm" or "12px" to points. A bare
     * number is taken as points; anything that is not a length gives 0.
     */
    public static double convertToPoints(final String measurement) {
        if (measurement == null) {
            return 0;
        }
        // Trimming and lowercasing let inputs such as " 10PT " match the lowercase unit group.
        final Matcher m = MEASUREMENT.matcher(measurement.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return 0;
        }
        final double value = Double.parseDouble(m.group(1));
        // Each unit is scaled to points at 72 per inch: "0.5in" gives 36, "25.4mm" gives 72, "2cm"
        // gives about 56.7 and "12px" gives 9. An unknown unit such as "em" gives 0.
        switch (m.group(2)) {
            case "":
            case "pt":
                return value;
            case "in":
                return value * 72;
            case "mm":
                return value * 72 / 25.4;
            case "cm":
                return value * 72 / 2.54;
            case "px":
                return value * 0.75;
            default:
                return 0;
        }
    }

    /**
     * The image size scaled to fit inside the box with its aspect ratio kept.
     */
    public static Rectangle proportionate(final double imgW, final double imgH, final double boxW, final double boxH) {
        // The smaller ratio limits the scale, so both sides fit. For example, a 200x100 image in a
        // 100x100 box gets a scale of 0.5 and becomes 100x50.
        final double scale = Math.min(boxW / imgW, boxH / imgH);
        return new Rectangle(0, 0, (int) Math.round(imgW * scale), (int) Math.round(imgH * scale));
    }

    /**
     * Parses a CSS colour: #rrggbb, #rgb, rgb(r,g,b) or a colour name. Null when it cannot be
     * parsed.
     */
    public static PdfColor getPdfColorFromStyle(final String cssColor) {
        if (cssColor == null) {
            return null;
        }
        final String value = cssColor.trim().toLowerCase(Locale.ROOT);

        if (value.matches("#[0-9a-f]{6}")) {
            final int rgb = Integer.parseInt(value.substring(1), 16);
            return new PdfColor(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        // Each short-form digit is repeated by multiplying it by 17, so "#a0f" gives 170, 0 and
        // 255.
        if (value.matches("#[0-9a-f]{3}")) {
            final int r = Character.digit(value.charAt(1), 16);
            final int g = Character.digit(value.charAt(2), 16);
            final int b = Character.digit(value.charAt(3), 16);
            return new PdfColor(r * 17, g * 17, b * 17);
        }
        final Matcher m = RGB.matcher(value);
        if (m.matches()) {
            final int r = Integer.parseInt(m.group(1));
            final int g = Integer.parseInt(m.group(2));
            final int b = Integer.parseInt(m.group(3));
            // A component above 255 rejects the whole colour.
            return r > 255 || g > 255 || b > 255 ? null : new PdfColor(r, g, b);
        }
        // The lookup uses the lowercased value, so "Red" and "RED" both find the red entry; a name
        // not in the table gives null.
        final int[] named = COLOR_NAMES.get(value);
        return named == null ? null : new PdfColor(named[0], named[1], named[2]);
    }
}
