/*
 * Turns a drawable resource into a square bitmap of the radio-button image size, then tints it
 * with the dark primary color.
 */
package ua.lanrovia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ua.lanrovia.R;

/**
 * Utility class for work with drawables
 */
public class DrawableUtils {

    public static Drawable filteredResizedDrawable(Context context, int drawableID) {
        Drawable drawable = context.getResources().getDrawable(drawableID);
        drawable = resize(context, drawable);
        drawable.setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static Drawable resize(Context context, Drawable image) {
        int size_in_px = context.getResources().getDimensionPixelSize(R.dimen.radio_button_image_dimen);
        // Requires a bitmap-backed drawable, since the bitmap is taken through a BitmapDrawable
        // cast.
        Bitmap bitmapOrg = ((BitmapDrawable) image).getBitmap();
        // Scales to size_in_px on both sides without filtering, so non-square images are
        // stretched.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapOrg, size_in_px, size_in_px, false);
        return new BitmapDrawable(context.getResources(), scaledBitmap);
    }
}
