/*
 * Backs a ViewPager with the fixed set of fragments passed to the constructor, one page per
 * fragment in argument order. getItem returns null for a position at or past the end instead of
 * throwing.
 */
package ua.lanrovia.customadapters;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StudentFragmentsPagerAdapter extends FragmentStatePagerAdapter {

    List<Fragment> fragmentList;

    public StudentFragmentsPagerAdapter(FragmentManager fm, @NonNull Fragment... fragments) {
        super(fm);
        fragmentList = new ArrayList<>(Arrays.asList(fragments));
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return position < fragmentList.size() ? fragmentList.get(position) : null;
    }
}
