package com.onegravity.colorpicker;

/**
 * Stands in for the unserved library com.onegravity.colorpicker (android-colorpicker).
 * Hears about one colour picker dialog.
 */
public interface ColorPickerListener {

    /**
     * The user picked this colour.
     */
    void onColorChanged(int color);

    /**
     * The dialog is closing, picked or not.
     */
    void onDialogClosing();
}
