/*
 * Estimates how far a ScrollView, ListView or RecyclerView is scrolled down from its top, or how
 * much content remains below the viewport, depending on diffFromTop. The list and recycler
 * estimates assume every row has the height of one visible child. A null view, another view type,
 * an empty list or a missing adapter gives 0.
 */
package ua.lanrovia.customviews;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollableViewHelper {

    public int getScrollableViewScrollPosition(View scrollableView, boolean diffFromTop) {
        int scrollY = 0;
        if (scrollableView == null) {
            return 0;
        }
        if (scrollableView instanceof ScrollView) {
            if (diffFromTop) {
                scrollY = scrollableView.getScrollY();
            } else {
                ScrollView scrollView = (ScrollView) scrollableView;
                View child = scrollView.getChildAt(0);
                // Content bottom minus the viewport's bottom. For example, a child bottom of 2000
                // with a height of 800 and a scroll of 500 leaves 700.
                scrollY = child.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
            }

        } else if (scrollableView instanceof ListView && ((ListView) scrollableView).getChildCount() > 0) {
            ListView listView = (ListView) scrollableView;
            if (listView.getAdapter() == null) {
                return 0;
            }
            if (diffFromTop) {
                View child = listView.getChildAt(0);
                // Rows above times the row height, plus how far the first child is cut off. For
                // example, position 3 with 100 px rows and a top of -40 gives 340.
                scrollY = listView.getFirstVisiblePosition() * child.getHeight() - child.getTop();
            } else {
                View child = listView.getChildAt(listView.getChildCount() - 1);
                // For example, 20 items, last visible 15, 100 px rows, a bottom of 850 and a
                // height of 800 give 4*100+50=450.
                scrollY = (listView.getAdapter().getCount() - listView.getLastVisiblePosition() - 1) * child
                        .getHeight()
                          + child
                                .getBottom() - listView.getHeight();
            }
        } else if (scrollableView instanceof RecyclerView
                   && ((RecyclerView) scrollableView).getChildCount() > 0) {
            RecyclerView recyclerView = (RecyclerView) scrollableView;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (recyclerView.getAdapter() == null) {
                return 0;
            }
            if (diffFromTop) {
                View child = recyclerView.getChildAt(0);
                // Decorated sizes include item decorations, so spacing between rows is counted in
                // the estimate.
                scrollY = recyclerView.getChildLayoutPosition(child) * layoutManager
                        .getDecoratedMeasuredHeight(child)
                          - layoutManager.getDecoratedTop(child);
            } else {
                View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                // Same estimate as the list case: unseen items below the last child, plus its
                // overhang past the list's own height (the child's bottom is in list coordinates).
                scrollY = (recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(child) - 1) * layoutManager
                        .getDecoratedMeasuredHeight(child)
                          + layoutManager.getDecoratedBottom(child) - recyclerView.getHeight();

            }
        }
        return scrollY;
    }
}
