package org.jpedal.objects.acroforms.creation;

/**
 * Form widget subtype constants.
 */
public class FormFactory {

    /**
     * Subtype of a multi-select list box.
     */
    public static final int LIST = 10;
}
