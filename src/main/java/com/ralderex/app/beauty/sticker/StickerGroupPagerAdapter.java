/*
 * Builds one ViewPager page per sticker group, each page being a six-column RecyclerView grid of
 * that group's stickers drawn by a StickerListAdapter. The groups list, the light-background flag
 * and the listener are fixed at construction and handed to every page. A tap inside a grid comes
 * back as a child position, which the page turns into that group's StickerBean before calling
 * OnStickerItemClickListener. Pages are the inflated Views themselves, and isViewFromObject and
 * destroyItem rely on that.
 */
package com.ralderex.app.beauty.sticker;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lionmobi.cfilter.utils.ScreenUtils;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.R;

import java.util.List;

public class StickerGroupPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<List<StickerBean>> groups;
    private OnStickerItemClickListener listener;
    private boolean lightBackground;

    public StickerGroupPagerAdapter(Context context, List<List<StickerBean>> groups, boolean lightBackground, OnStickerItemClickListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = groups;
        this.lightBackground = lightBackground;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null group list is treated as no pages.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final List<StickerBean> group = groups.get(position);
        View view = inflater.inflate(R.layout.item_recycler, null);
        StickerListAdapter adapter = new StickerListAdapter(context, group);
        adapter.setIsLightBg(lightBackground);
        adapter.setOnStickerListItemClickedListener(new StickerListAdapter.OnStickerClickListener() {
            @Override
            public void onClick(int childrenPosition) {
                // The group captured here is the one this page was built for, so the child index
                // is looked up in the right list. The listener is called without a null check, so
                // it must be supplied to the constructor.
                listener.onClick(childrenPosition, group.get(childrenPosition));
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_recyclerview);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(6, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The RecyclerView gets this padding and every item gets the same offset on each side.
        // With 2dp, neighbouring stickers sit 4dp apart, and the outer ones sit 4dp from the edge.
        final int padding = ScreenUtils.dpToPx(context, 2);
        recyclerView.setPadding(padding, padding, padding, padding);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(padding, padding, padding, padding);
            }
        });
        recyclerView.setAdapter(adapter);
        // The page must be attached to the container and then returned as its own key, which
        // isViewFromObject matches by identity.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface OnStickerItemClickListener {
        void onClick(int childrenPosition, StickerBean bean);
    }
}
