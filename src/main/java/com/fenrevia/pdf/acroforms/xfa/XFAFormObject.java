package com.fenrevia.pdf.acroforms.xfa;

import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpedal.objects.raw.FormAppearanceObject;

/**
 * The form data of an XFA field: page, annotation flags, reference, text values, font, caption,
 * options and selection, kept by the integer keys the field builder uses.
 */
public class XFAFormObject extends FormAppearanceObject {

    /**
     * Key of the options array: each element is Object[]{key bytes, display bytes}.
     */
    private static final int OPTIONS = 2048068;

    private int pageNumber;
    private int characteristics;
    private String ref;

    private final Map<Integer, String> textValues = new HashMap<>();
    private final Map<Integer, byte[]> textBytes = new HashMap<>();
    private final Map<Integer, byte[]> names = new HashMap<>();
    private final Map<Integer, Object[]> objectArrays = new HashMap<>();

    private XFAField.XFARawDataType rawDataType;

    private Font textFont;
    private String fontName;
    private int textSize;
    private String normalCaption;
    private Color textColor;
    private int lineWidth;

    private boolean selected;
    private String selectedItem;

    public void setPageNumber(final int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Sets or clears annotation flag bit (1-based).
     */
    public void setCharacteristics(final int bit, final boolean value) {
        if (value) {
            // Bit 1 is the lowest bit (value 1) and bit 3 has value 4. Java masks the shift count
            // to 5 bits, so bit 0 sets value 1 << 31 and bit 33 acts like bit 1.
            characteristics |= 1 << (bit - 1);
        } else {
            characteristics &= ~(1 << (bit - 1));
        }
    }

    public void setRef(final String ref) {
        this.ref = ref;
    }

    public void setTextStreamValue(final int key, final byte[] value) {
        // Each key holds either bytes or a string, never both. Reads prefer bytes, so a stale byte
        // entry left here would hide this string.
        textValues.remove(key);
        textBytes.put(key, value);
    }

    public void setTextStreamValue(final int key, final String value) {
        // This clears any byte entry, which getTextStreamValue would otherwise return ahead of the
        // new string.
        textBytes.remove(key);
        textValues.put(key, value);
    }

    /**
     * The text stored under key (38 the value, 36 the name, 5137 the text stream); bytes are read
     * as Cp1252. Null when nothing is stored.
     */
    public String getTextStreamValue(final int key) {
        final byte[] bytes = textBytes.get(key);
        return bytes != null ? new String(bytes, Charset.forName("Cp1252")) : textValues.get(key);
    }

    public void setXFARawDataType(final XFAField.XFARawDataType rawDataType) {
        this.rawDataType = rawDataType;
    }

    /**
     * The widget kind, or null for a field whose ui is not handled.
     */
    public XFAField.XFARawDataType getXFARawDataType() {
        return rawDataType;
    }

    public void setTextFont(final Font textFont) {
        this.textFont = textFont;
    }

    public void setFontName(final String fontName) {
        this.fontName = fontName;
    }

    public void setTextSize(final int textSize) {
        this.textSize = textSize;
    }

    public void setNormalCaption(final String normalCaption) {
        this.normalCaption = normalCaption;
    }

    /**
     * Takes r, g, b in 0..1.
     */
    public void setTextColor(final float[] rgb) {
        // The array needs at least three elements. Color throws IllegalArgumentException if a
        // component is outside 0..1.
        textColor = new Color(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * The text colour, or null when none was set.
     */
    public Color getTextColor() {
        return textColor;
    }

    public void setLineWidth(final int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setName(final int key, final byte[] value) {
        names.put(key, value);
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public void setObjectArray(final int key, final Object[] value) {
        objectArrays.put(key, value);
    }

    /**
     * The options as key to display text (display to key when keyFirst is false), in list order;
     * null when no options are stored.
     */
    public Map<String, String> getValuesMap(final boolean keyFirst) {
        final Object[] options = objectArrays.get(OPTIONS);
        if (options == null) {
            return null;
        }
        final Map<String, String> map = new LinkedHashMap<>();
        for (final Object option : options) {
            // Each option must be an Object[] holding byte[] at 0 and 1, or this cast throws.
            // These bytes use the platform default charset, not Cp1252.
            final Object[] pair = (Object[]) option;
            final String key = new String((byte[]) pair[0]);
            final String display = new String((byte[]) pair[1]);
            // With a repeated key the later pair replaces the value, but the entry keeps its first
            // position in the LinkedHashMap.
            map.put(keyFirst ? key : display, keyFirst ? display : key);
        }
        return map;
    }

    public void setSelectedItem(final String selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Selects option index: the selected item becomes its display text.
     */
    public void setSelectedIndex(final int index) {
        final Object[] options = objectArrays.get(OPTIONS);
        // A missing options array or an out-of-range index leaves the current selection as it is.
        if (options != null && index >= 0 && index < options.length) {
            selectedItem = new String((byte[]) ((Object[]) options[index])[1]);
        }
    }

    /**
     * The item last given to setSelectedItem, or the display text of the option last given to
     * setSelectedIndex.
     */
    public String getSelectedItem() {
        return selectedItem;
    }
}
