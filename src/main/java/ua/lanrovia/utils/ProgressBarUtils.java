/*
 * Converts dp and sp to pixels using the display density and scaled density; dp2px adds 0.5 for
 * rounding, so 10dp at density 2 gives 20.5.
 */
package ua.lanrovia.utils;

import android.content.res.Resources;

public final class ProgressBarUtils {

    private ProgressBarUtils() {
        // Prevent instantiation
    }

    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp) {
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }
}
