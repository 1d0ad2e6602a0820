/*
 * A RecyclerView that, while isScrollEnabled is false, measures itself tall enough to lay out
 * every item instead of scrolling within a bounded height.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class NonScrollRecyclerView extends RecyclerView {

    /**
     * Starts false, so onMeasure takes the expanded path.
     */
    private boolean isScrollEnabled = false;

    public NonScrollRecyclerView(Context context) {
        super(context);
    }

    public NonScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (!isScrollEnabled) {
            // Measure with a practically unbounded height so every item is laid out
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthSpec, expandSpec);
            getLayoutParams().height = getHeight();
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
