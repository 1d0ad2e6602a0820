/*
 * Keeps an ordered list of page views for a ViewPager, each page one full pager width.
 * instantiateItem adds the stored view to the container and returns that same view as the page
 * key, which isViewFromObject compares by identity; destroyItem only detaches the view.
 */
package ua.lanrovia.customviews.daypager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DayPagerAdapter extends PagerAdapter {
    private ArrayList<View> views = new ArrayList<View>();

    public DayPagerAdapter() {
        super();
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    public int addView (View v) {
        return addView(v, views.size());
    }

    /**
     * Inserts at position and shifts later pages right; the pager is not notified here.
     */
    public int addView (View v, int position) {
        views.add(position,v);
        return position;
    }

    public void clearAll(){
        views.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        // A view no longer in the list reports POSITION_NONE, so the pager drops that page when it
        // refreshes.
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    public View getView(int position) {
        return views.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    public int removeView(ViewPager pager, int position) {
        // Detaching and reattaching the adapter makes the pager rebuild every page from the
        // shortened list.
        pager.setAdapter(null);this.views.remove(position);
        pager.setAdapter(this);
        return position;
    }

    public int removeView(ViewPager pager, View v) {
        return removeView(pager, views.indexOf(v));
    }

}
