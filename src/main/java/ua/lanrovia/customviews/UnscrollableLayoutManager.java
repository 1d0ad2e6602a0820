/*
 * A LinearLayoutManager whose vertical scrolling also requires isScrollEnabled; the flag starts
 * true, so it otherwise follows the parent's orientation check.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class UnscrollableLayoutManager extends LinearLayoutManager {

    private boolean isScrollEnabled = true;

    public UnscrollableLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled && super.canScrollVertically();
    }
}
