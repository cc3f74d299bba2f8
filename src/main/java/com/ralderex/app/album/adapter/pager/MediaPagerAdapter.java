/*
 * Feeds a ViewPager with one AlbumPageView fragment per Item in its own list. FragmentPagerAdapter
 * finds existing fragments by getItemId. getItemPosition returns POSITION_NONE for every page, so
 * each notifyDataSetChanged drops the current pages. After notifyChangeInPosition the ids are new,
 * so pages are built again from the list instead of being reattached. The listener is told which
 * page became primary.
 */
package com.ralderex.app.album.adapter.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.ralderex.app.album.fragment.AlbumPageView;
import com.ralderex.app.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * One AlbumPageView per photo or ad page. Page ids move on after a removal
 * (notifyChangeInPosition), so the pager builds fresh pages instead of reusing stale ones.
 */
public class MediaPagerAdapter extends FragmentPagerAdapter {

    private final List<Item> items = new ArrayList<>();
    private final OnPrimaryItemSetListener listener;
    private long baseId = 0;

    public MediaPagerAdapter(FragmentManager manager, OnPrimaryItemSetListener listener) {
        super(manager);
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        return AlbumPageView.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The page id is baseId + position; for example, with baseId 5, page 2 has id 7.
        return baseId + position;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (listener != null) {
            // The pager calls setPrimaryItem on every layout pass, not once per page change, so
            // the listener may hear the same position several times.
            listener.onPrimaryItemSet(position);
        }
    }

    /**
     * The item on the page, or null when there is no such page.
     */
    public Item getMediaItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void addAll(List<Item> newItems) {
        items.addAll(newItems);
    }

    public void deleteItem(int position, Context context) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
        }
    }

    /**
     * Shifts every page id past the ids in use, so all pages are rebuilt on the next update.
     */
    public void notifyChangeInPosition(int n) {
        // Example: after deleteAd leaves 4 pages, baseId 0 becomes 0 + 4 + 1 = 5, so the new ids
        // 5..8 miss every old id 0..4.
        baseId += getCount() + n;
    }

    public void addAdItem(Item adItem, int position) {
        // The position is clamped into 0..size. With three items, 10 appends at index 3, and -2
        // inserts at the front.
        items.add(Math.max(0, Math.min(position, items.size())), adItem);
    }

    public void deleteAd(int position, Context context) {
        Item item = getMediaItem(position);
        if (item != null && item.isAD()) {
            // The page is removed only when it really holds an ad. Renumbering comes before the
            // refresh so that the rebuilt pages get fresh ids.
            items.remove(position);
            notifyChangeInPosition(1);
            notifyDataSetChanged();
        }
    }

    public interface OnPrimaryItemSetListener {
        void onPrimaryItemSet(int position);
    }
}
