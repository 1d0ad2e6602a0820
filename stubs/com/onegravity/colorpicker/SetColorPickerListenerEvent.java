package com.onegravity.colorpicker;

import android.util.SparseArray;

/**
 * Stands in for the unserved library com.onegravity.colorpicker (android-colorpicker).
 * Registers the listener of a shown dialog under the id its show() returned. The dialog looks the
 * listener up when something happens, so it may be registered after show().
 */
public class SetColorPickerListenerEvent {

    private static final SparseArray<ColorPickerListener> listeners = new SparseArray<>();

    public static void setListener(int dialogId, ColorPickerListener listener) {
        listeners.put(dialogId, listener);
    }

    static ColorPickerListener getListener(int dialogId) {
        return listeners.get(dialogId);
    }

    static void removeListener(int dialogId) {
        listeners.remove(dialogId);
    }
}
