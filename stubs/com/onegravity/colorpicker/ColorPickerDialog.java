/*
 * Shows a palette dialog whose swatch taps report their colour to the listener registered under
 * the id show() returned. Dismissal, whether after a tap or not, removes that listener and then
 * tells it the dialog is closing.
 */
package com.onegravity.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the unserved library com.onegravity.colorpicker (android-colorpicker).
 * A dialog offering a palette of colour swatches, the current colour outlined. A tap on a swatch
 * hands its colour to the listener registered for this dialog's id and closes the dialog.
 */
public class ColorPickerDialog {

    /**
     * Twelve fixed opaque colours in this stub, unlike the library's dialog, which lets the user
     * pick any colour.
     */
    private static final int[] PALETTE = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFF9800,
            0xFF795548, 0xFF607D8B, 0xFF9E9E9E, 0xFFFFC107
    };
    private static final int COLUMNS = 4;

    private static int lastId;

    private final Context context;
    private final int initialColor;

    /**
     * The palette is opaque, so useAlpha changes nothing.
     */
    public ColorPickerDialog(Context context, int initialColor, boolean useAlpha) {
        this.context = context;
        this.initialColor = initialColor;
    }

    /**
     * Shows the dialog and returns its id, under which its listener is registered.
     */
    public int show() {
        final int id = ++lastId;
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        LinearLayout palette = new LinearLayout(context);
        palette.setOrientation(LinearLayout.VERTICAL);
        palette.setPadding(margin, margin, margin, margin);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(palette).create();

        LinearLayout row = null;
        for (int i = 0; i < PALETTE.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                palette.addView(row);
            }
            final int color = PALETTE[i];
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            // An initial colour outside the palette outlines no swatch.
            if (color == initialColor) {
                swatch.setStroke((int) (3 * density), Color.LTGRAY);
            }
            View swatchView = new View(context);
            swatchView.setBackground(swatch);
            swatchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColorPickerListener listener = SetColorPickerListenerEvent.getListener(id);
                    if (listener != null) {
                        listener.onColorChanged(color);
                    }
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatchView, params);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ColorPickerListener listener = SetColorPickerListenerEvent.getListener(id);
                SetColorPickerListenerEvent.removeListener(id);
                if (listener != null) {
                    listener.onDialogClosing();
                }
            }
        });
        dialog.show();
        return id;
    }
}
