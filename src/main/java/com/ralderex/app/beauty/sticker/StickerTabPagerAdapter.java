/*
 * Adapts sticker categories to a tabbed pager: the leading pages each show a downloaded
 * StickerCategory, and the trailing pages each offer a remote LanguageGridCell for download. A
 * local page is a six-column staggered grid filled by a StickerListAdapter, whose tap positions
 * are turned into beans and sent to the OnStickerItemClickListener. A remote page shows an icon
 * loaded through Glide, a name and a download button that logs an analytics event before calling
 * OnDownloadClickListener. getIconPath supplies tab icons from the same two sources. Listeners are
 * installed after construction, and the sticker listener has no null check, so it must be set
 * before grid cells are tapped.
 */
package com.ralderex.app.beauty.sticker;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionmobi.cfilter.utils.ScreenUtils;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.R;
import com.ralderex.app.common.model.StickerCategory;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.transform.RoundedCornerTransform;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;
import com.ralderex.app.view.indicator.IconPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerTabPagerAdapter extends PagerAdapter implements IconPagerAdapter {
    private final String[] categoryNames = new String[] {"sticker_mustache", "sticker_tattoo"};
    private Context context;
    private RecyclerView.ItemDecoration itemDecoration;
    private LayoutInflater inflater;
    private List<StickerCategory> localGroups; // categories of stickers that is downloaded
    private StickerGroupPagerAdapter.OnStickerItemClickListener stickerClickListener;
    private List<LanguageGridCell> remoteStickers; // remote stickers, need to download
    private OnDownloadClickListener downloadListener;
    /**
     * 2dp converted to pixels once in the constructor; the shared decoration applies it to every
     * side of each sticker.
     */
    private int paddingPx;

    public StickerTabPagerAdapter(Context context, int[] categoryIds, List<StickerCategory> localGroups, List<LanguageGridCell> downloadCategories) {
        this.context = context;
        // Null inputs become empty lists, so page counts and offsets can be computed without
        // checks.
        this.localGroups = localGroups != null ? localGroups : new ArrayList<StickerCategory>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paddingPx = ScreenUtils.dpToPx(context, 2);
        // A single decoration instance, reused by every local page's grid.
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(paddingPx, paddingPx, paddingPx, paddingPx);
            }
        };
        this.remoteStickers = downloadCategories != null ? downloadCategories : new ArrayList<LanguageGridCell>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Local pages come first. Example: 2 categories and 4 remote cells give 6 pages, with
        // remote cells at positions 2-5.
        return localGroups.size() + remoteStickers.size();
    }

    @Override
    public Uri getIconPath(int position) {
        // Positions past the local run index the remote list after subtracting the local count:
        // with 2 local categories, position 5 reads remote index 3.
        if (position >= localGroups.size()) {
            return Uri.parse(remoteStickers.get(position - localGroups.size()).info.iconUrl);
        }
        List<StickerBean> beans = localGroups.get(position).getList();
        // Uses the category's first sticker as its icon, which assumes no local category is empty.
        StickerBean stickerBean = beans.get(0);
        Uri iconUri = null;
        String filePath = stickerBean.getPath();
        if (filePath != null && !"".equals(filePath)) {
            // source type 17 is a file on disk, anything else is a bundled asset
            iconUri = stickerBean.getSrcType() == 17
                    ? Uri.fromFile(new File(filePath))
                    : Uri.parse("file:///android_asset/" + filePath);
        }
        // Stays null if that sticker's path is null or empty.
        return iconUri;
    }

    @Override
    public int getIconResId(int index) {
        // No resource icons; tab images come from getIconPath.
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // The objects this adapter creates are Views, so they fall through to POSITION_NONE, which
        // tells the pager to recreate them when notifyDataSetChanged is called.
        if (object instanceof StickerCategory) {
            return localGroups.indexOf(object);
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are not used; tabs are icon-only.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view;
        if (isDownload(position)) {
            view = inflater.inflate(R.layout.sticker_viewpager_item_layout, null);
            // Safe to index localGroups directly because isDownload confirmed that position is
            // inside the local run.
            final StickerCategory category = localGroups.get(position);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.entire_some_sticker);
            StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(6, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);
            // A new layout manager per page, because a RecyclerView cannot share one; the
            // decoration object is shared.
            recyclerView.addItemDecoration(itemDecoration);
            StickerListAdapter stickerListAdapter = new StickerListAdapter(context, category.getList());
            stickerListAdapter.setOnStickerListItemClickedListener(new StickerListAdapter.OnStickerClickListener() {
                @Override
                public void onClick(int childrenPosition) {
                    // The captured category keeps the lookup tied to this page's list, whatever
                    // page the pager shows later.
                    stickerClickListener.onClick(childrenPosition, category.getList().get(childrenPosition));
                }
            });
            recyclerView.setAdapter(stickerListAdapter);
        } else {
            view = inflater.inflate(R.layout.item_sticker_recommend, null);
            ImageView imgLogo = (ImageView) view.findViewById(R.id.sticker_item_iv);
            TextView titleTv = (TextView) view.findViewById(R.id.sticker_type_name);
            TextView clickBtn = (TextView) view.findViewById(R.id.btn_download);

            // Subtracts the local count to turn the pager position into a remote index.
            final LanguageGridCell cell = remoteStickers.get(position - localGroups.size());
            Glide.with(context)
                    .load(cell.info.iconUrl)
                    .transform(new RoundedCornerTransform(context, 4))
                    .placeholder(R.drawable.img_sticker_place)
                    .into(imgLogo);
            titleTv.setText(cell.info.name);
            clickBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadListener != null) {
                        AnalyticsUtils.logEvent(context, "编辑-贴纸引导-点击下载");
                        // Sends the remote index, worked out again when the button is clicked from
                        // the current size of localGroups.
                        downloadListener.onDownload(position - localGroups.size(), cell);
                    }
                }
            });
        }
        container.addView(view);
        return view;
    }

    public boolean isDownload(int position) {
        // Marks positions holding already downloaded categories, which occupy indices 0 up to
        // localGroups.size() - 1.
        return position < localGroups.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page views double as the pager's keys, so identity comparison is enough.
        return view == object;
    }

    public void setOnDownloadClickListener(OnDownloadClickListener downloadClickListener) {
        this.downloadListener = downloadClickListener;
    }

    public void setOnStickerItemClickedListener(StickerGroupPagerAdapter.OnStickerItemClickListener itemClickedListener) {
        this.stickerClickListener = itemClickedListener;
    }

    public interface OnDownloadClickListener {
        void onDownload(int remotePosition, LanguageGridCell cell);
    }
}
