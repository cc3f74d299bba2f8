/*
 * Serves pre-built fragments to a ViewPager from a SparseArray keyed by page position.
 */
package com.ralderex.app.market.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.ralderex.app.market.effect.BaseErrorFragment;

public class EffectPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private SparseArray<BaseErrorFragment> fragments = new SparseArray<BaseErrorFragment>();


    public EffectPagerAdapter(FragmentManager fm,Context context,SparseArray<BaseErrorFragment> fragments) {
        super(fm);
        this.context=context;
        this.fragments=fragments;
    }

    @Override
    public int getCount() {
        // The page count is the number of entries, so the keys must run from 0 to size-1 for every
        // page to resolve; a missing key makes getItem return null.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {

        return fragments.get(position, null);
    }
}
