/*
 * Builds one square icon tab per page of the attached pager's adapter and registers itself as that
 * pager's page-change listener. A tab tap moves the pager. A page selection highlights the
 * matching tab, scrolls the strip to centre it and forwards every page event to an optional second
 * listener. Tabs are rebuilt only in setViewPager and notifyDataSetChanged, so the owner must call
 * the latter after the adapter changes.
 */
package com.ralderex.app.view.indicator;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

/**
 * A row of icon tabs over a ViewPager whose adapter is an IconPagerAdapter. A tap on a tab shows
 * its page; a tap on the tab already shown is reported as a reselection.
 */
public class TabIconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * White at alpha 0x33, a light tint behind the current tab.
     */
    private static final int SELECTED_BACKGROUND = 0x33FFFFFF;

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    /**
     * An extra listener that receives every pager event this view gets, since the view takes the
     * pager's listener slot for itself.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabReselectedListener tabReselectedListener;

    public TabIconPageIndicator(Context context) {
        this(context, null);
    }

    public TabIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        this.tabReselectedListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Re-attaching the same pager returns early, so this view is never registered twice on it.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            // The view detaches from the old pager so that it stops reacting to that pager's
            // pages.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        // With no pager or no adapter the strip stays empty.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // Tabs are 48dp squares with one sixth as padding. At density 2 that gives 96px tabs with
        // 16px padding.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        int padding = size / 6;
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setPadding(padding, padding, padding, padding);
            // An adapter that does not implement IconPagerAdapter gives blank but still clickable
            // tabs. The same happens for a page with no Uri and a resource id of 0.
            if (adapter instanceof IconPagerAdapter) {
                IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
                Uri icon = iconAdapter.getIconPath(i);
                if (icon != null) {
                    Glide.with(getContext()).load(icon).into(tab);
                } else if (iconAdapter.getIconResId(i) != 0) {
                    tab.setImageResource(iconAdapter.getIconResId(i));
                }
            }
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current item is read before the change, so a tap on the tab already
                    // shown can be told apart and reported as a reselection.
                    int old = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(index);
                    if (old == index && tabReselectedListener != null) {
                        tabReselectedListener.onTabReselected(index);
                    }
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The highlight is restored for the pager's current page, because rebuilt tabs start
        // unhighlighted.
        setCurrentItem(viewPager.getCurrentItem());
    }

    private void setCurrentItem(int index) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setBackgroundColor(i == index ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        }
        // An out-of-range index returns null here, which leaves the highlight cleared and skips
        // the scroll.
        final View tab = tabLayout.getChildAt(index);
        if (tab != null) {
            // The scroll is posted so that it reads the tab's position after pending layout, since
            // freshly rebuilt tabs have no left or width yet.
            post(new Runnable() {
                @Override
                public void run() {
                    // This centres the tab. For example, left 240 and width 96 in a 360-wide strip
                    // scroll to 240 − 132 = 108.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }
}
