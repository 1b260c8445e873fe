package org.jpedal.objects.raw.xfa;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.jpedal.objects.raw.FormAppearanceObject;

/**
 * Paints a widget's appearance image with the painter for its kind and keeps it on the form
 * object. Kinds without a painter get no image.
 */
public class AppearanceGenerator {

    /**
     * Widget types as the form objects store them.
     */
    private static final int TEXT = 0x2448;
    private static final int BUTTON = 1197118;
    private static final int SIGNATURE = 2308407;

    /**
     * Paints the appearance of the widget's kind, the size of its rectangle, onto the form object.
     */
    public static void generate(final FormAppearanceObject form) {

        final Rectangle rect = form.getBoundingRectangle();
        // BufferedImage rejects a zero size, so an empty rectangle gives a 1x1 image.
        final BufferedImage bi = new BufferedImage(Math.max(1, rect.width), Math.max(1, rect.height), BufferedImage.TYPE_INT_ARGB);

        switch (form.getType()) {
            case TEXT:
                // Flag 13 (bit value 4096) selects the multi-line painter.
                if (form.isFlagSet(13)) { // multi-line
                    MultiLineTextAP.draw(bi, form);
                } else {
                    SingleLineTextAP.draw(bi, form);
                }
                break;
            case BUTTON:
                if (!form.isFlagSet(17)) { // check boxes and radios have no painter
                    // Returning before setAppearanceImage leaves any earlier image on the form in
                    // place.
                    return;
                }
                PushButtonAP.draw(form, bi);
                break;
            case SIGNATURE:
                SignatureFieldAP.draw(bi, form);
                break;
            default:
                // Unknown types also keep any existing appearance image instead of clearing it.
                return;
        }
        form.setAppearanceImage(bi);
    }
}
