package ua.lanrovia.customviews.daypager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration it is asked for: every scroll takes the fixed duration given
 * to the constructor. DayPager puts it into its ViewPager to slow down page turns.
 */
public class CustomScroller extends Scroller {

    private final int fixedDuration;

    public CustomScroller(Context context, Interpolator interpolator, int durationMs) {
        super(context, interpolator);
        fixedDuration = durationMs;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The four-argument startScroll also ends up here.
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }
}
