/*
 * Serves a list of fragments supplied by the caller, in list order. Returning POSITION_NONE makes
 * the pager rebuild every page whenever the adapter is notified of a change.
 */
package com.ralderex.app.lockshow;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<Fragment>();

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments,Context context) {
        super(fm);
        // The caller's list is kept by reference, so changes made to it later show up in getCount
        // and getItem.
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
