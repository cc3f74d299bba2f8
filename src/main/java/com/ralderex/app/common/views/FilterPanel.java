/*
 * Builds the horizontal filter strip: a "none" entry, the built-in filter codes and one entry per
 * downloaded filter file, ordered by display sort, with market names and values merged into the
 * downloaded entries. setParams must come first, since init or initFromCamera use its context to
 * create the handler and adapter that updateFilter and reloadData rely on. An adapter tap goes
 * through updateFilter to the FilterEngine and centres the item; reloadData rebuilds the list and
 * applies its selection a second later through the handler.
 */
package com.ralderex.app.common.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lionmobi.cfilter.data.preset.FilterCodes;
import com.lionmobi.cfilter.engine.FilterEngine;
import com.lionmobi.cfilter.utils.FileUtils;
import com.lionmobi.cfilter.utils.ScreenUtils;
import com.ralderex.app.R;
import com.ralderex.app.beauty.config.BeautyConfig;
import com.ralderex.app.common.adapter.FilterAdapter;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.AppBaseModel;
import com.ralderex.app.common.model.FilterCategory;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.FilterMarketResponse;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.LanguageUtils;
import com.ralderex.app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterPanel implements Handler.Callback {

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private FilterAdapter adapter;
    private Context context;
    private FilterEngine filterEngine;
    private String currentFilterCode;

    private int currentPosition;

    private List<AppBaseModel> filterInfos;

    private Handler handler;

    /**
     * Ascending display sort; since buildFilterList assigns 0, 1, 2 and so on in insertion order,
     * sorting keeps the none, built-in, downloaded order.
     */
    public class DisplaySortComparator implements Comparator<AppBaseModel> {
        @Override
        public int compare(AppBaseModel o1, AppBaseModel o2) {
            return o1.getDisplaySort() < o2.getDisplaySort() ? -1 : 1;
        }
    }

    private FilterAdapter.OnFilterChangeListener adapterListener = new FilterAdapter.OnFilterChangeListener() {
        @Override
        public void onFilterChanged(String filterCode, int position) {
            updateFilter(filterCode, position, true);
            currentFilterCode = filterCode;
        }
    };

    /**
     * Differs from init only in the adapter constructor; both build the list and so start the
     * market lookup.
     */
    public void initFromCamera(View parent) {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView = (RecyclerView) parent.findViewById(R.id.filter_listView);
        recyclerView.setLayoutManager(layoutManager);
        handler = new Handler(this);
        adapter = new FilterAdapter(context, 1, new String[]{LanguageUtils.getInAppLanguage(context)});
        recyclerView.setAdapter(adapter);

        buildFilterList();
        adapter.setFilterInfos(this.filterInfos);
        adapter.setOnFilterChangeListener(adapterListener);
    }

    public void init(View parent) {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView = (RecyclerView) parent.findViewById(R.id.filter_listView);
        recyclerView.setLayoutManager(layoutManager);
        handler = new Handler(this);
        adapter = new FilterAdapter(context, new String[]{LanguageUtils.getInAppLanguage(context)});
        recyclerView.setAdapter(adapter);

        buildFilterList();
        adapter.setFilterInfos(this.filterInfos);
        adapter.setOnFilterChangeListener(adapterListener);
    }

    /**
     * Cached market data is used unless it is empty or the saved server version differs from the
     * local one; both default to "0", so missing versions count as equal. A failed fetch leaves
     * the entries as built.
     */
    private void loadFilterMarket() {
        MarketRepository marketRepository = new MarketRepository(context);
        SharedPreferences settings = PreferenceUtils.getLocalStatShared(context);
        String  marketData = settings.getString("filter_market_data", "");
        String  serverVersion = settings.getString("server_market_version", "0");
        String  localVersion = settings.getString("current_filter_market_version", "0");

        // For example, server "5" against local "4" triggers a fetch, applied when the callback
        // runs.
        if (TextUtils.isEmpty(marketData) || !serverVersion.equals(localVersion)) {
            marketRepository.getFilterMarketCategory(marketCategoryKey, new ResultCallback<FilterMarketResponse>() {
                @Override
                public void onSuccess(FilterMarketResponse object) {
                    applyMarketFilters(extractMarketFilters(object));
                    adapter.notifyDataSetChanged();
                }
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                }
            });
        } else {
            // On this path the merge happens synchronously, before init hands filterInfos to the
            // adapter.
            FilterMarketResponse response = marketRepository.getFilterMarketCategory(marketData);
            if (adapter != null) {
                applyMarketFilters(extractMarketFilters(response));
                adapter.notifyDataSetChanged();
            }
        }
    }

    private String marketCategoryKey = "market_category";

    /**
     * A null response, category list or item list contributes nothing, so the result is never
     * null.
     */
    private List<FilterItem> extractMarketFilters(FilterMarketResponse response) {
        List<FilterItem> result = new ArrayList<FilterItem>();
        if (response != null && response.categories != null) {
            for (FilterCategory filterCategory : response.categories) {
                if (filterCategory.items != null) {
                    result.addAll(filterCategory.items);
                }
            }
        }
        return result;
    }

    /**
     * Only BeautyConfig entries, the downloaded filters, take market data. A match means the
     * lowercased item name contains the lowercased code, e.g. "sunset" matches "Sunset Glow"; when
     * several match, the last one's name and value stay.
     */
    private void applyMarketFilters(List<FilterItem> response) {
        for(AppBaseModel mInfoModel : filterInfos) {
            if (mInfoModel instanceof BeautyConfig) {
                for (FilterItem item : response) {
                    if (item.name.toLowerCase().contains(mInfoModel.getFilterTypeCode().toLowerCase())) {
                        ((BeautyConfig) mInfoModel).name = item.name;
                        ((BeautyConfig) mInfoModel).value = item.value;
                    }
                }
            }
        }
    }

    /**
     * Replaces filterInfos on each call, so the adapter must be given the new list afterwards, as
     * init and reloadData do.
     */
    private void buildFilterList() {
        filterInfos = new ArrayList<AppBaseModel>();
        //add default no-filter
        AppBaseModel none = new AppBaseModel();
        none.setFilterTypeCode("none");
        none.setDisplaySort(0);
        none.setSelected(true);
        filterInfos.add(none);

        // Sort numbers continue across both loops: with three built-in codes they take 1 to 3 and
        // the first downloaded filter gets 4.
        int index = 1;

        //add built-in filters
        for (String code : FilterCodes.codes) {
            AppBaseModel baseModel = new AppBaseModel();
            baseModel.setFilterTypeCode(code);
            baseModel.setDisplaySort(index++);
            filterInfos.add(baseModel);
        }

        //add all downloaded filters
        List<String> downloadFilters = getDownloadFilters(context);
        for (String dCode : downloadFilters) {
            BeautyConfig baseModel = new BeautyConfig();
            baseModel.setFilterTypeCode(dCode);
            baseModel.setDisplaySort(index++);
            filterInfos.add(baseModel);
        }
        Collections.sort(filterInfos, new DisplaySortComparator());

        loadFilterMarket();
    }

    public void setParams(Context context, FilterEngine filterEngine) {
        this.context = context;
        this.filterEngine = filterEngine;
    }

    /**
     * File names in the filter directory, lowercased, serve as codes; a missing path or a
     * non-directory gives an empty list.
     */
    public static List<String> getDownloadFilters(Context context) {
        List<String> result = new ArrayList<String>();
        String path = FileUtils.getFilesDirForFilterFile(context);
        File file = new File(path);
        if (file != null && file.exists() && file.isDirectory()) {
            String[] list = file.list();
            for (String fName : list) {
                String fileName = fName.toLowerCase();
                result.add(fileName);
            }
        }
        return result;
    }

    /**
     * Synchronized so adapter taps and the delayed handler message update engine, code and
     * position one at a time. Only the first smooth flag is read: true centres via scrollToItem,
     * absent or false jumps with scrollToPosition.
     */
    public synchronized void updateFilter(final String filterCode, final int position, boolean... smooth) {
        if (filterEngine != null)
            filterEngine.setFilter(filterCode);
        currentFilterCode = filterCode;

        if (recyclerView != null) {
            Logger.d("tracer", "postion:" + position + "/" + adapter.getItemCount()
                    + "; typeCode: " + filterCode);
            if (smooth != null && smooth.length > 0 && smooth[0]) {
                scrollToItem(position, DisplayUtils.dpToPx(context, SCROLL_TO_ITEM_VIEW_WIDTH));
            } else
                recyclerView.scrollToPosition(position);


        }
        currentPosition = position;
    }

    /**
     * A final field with a constant initializer is a constant variable, which is what allows it as
     * a case label in handleMessage.
     */
    private final int updateMessageId = 16;

    public String getFilterTypeCode() {
        return currentFilterCode;
    }

    public static final int SCROLL_TO_ITEM_VIEW_WIDTH = 70;

    // Centers the item if its view is attached, otherwise scrolls by one item width.
    private void scrollToItem(int position, int itemwidth){

        if (position >= 0) {
            // getChildAt takes a child index, so the adapter position is shifted by the first
            // visible position; a position not laid out yields null.
            int first = layoutManager.findFirstVisibleItemPosition();
            try {
                int screenWidth = ScreenUtils.getScreenPix(context).widthPixels;
                View view = recyclerView.getChildAt(position - first);
                if (view != null) {
                    int imgWidth = view.getMeasuredWidth();
                    int imgHeight = view.getMeasuredHeight();
                    // targetX is the left edge that centres the item: screen 1080px and item 200px
                    // give 440, so an item at left 700 scrolls by 700 - 440 = 260px.
                    int targetX = (screenWidth - imgWidth) / 2;

                    int nowX = view.getLeft();
                    int distanceX = nowX;

                    Logger.d("tracer-2", "2(" + screenWidth + ")  " + "itemWidth:" + itemwidth + "(" + imgWidth + "-" + imgHeight + ")" + "; targetX:" + targetX + "; nowX:" + nowX + "; distanceX:" + distanceX);
                    recyclerView.smoothScrollBy(distanceX - targetX, 0);
                } else {
                    if (itemwidth > 0) {
                        Message msg = new Message();
                        msg.arg1 = itemwidth;
                        msg.arg2 = position;
                        recyclerView.smoothScrollBy(itemwidth, 0);
                        Logger.d("tracer", "2(" + screenWidth + ")");

                    }
                }

            } catch (Exception e) {
                // Any failure while measuring or scrolling is printed and the scroll skipped.
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs init first, as it uses adapter and handler. An entry is selected when the lowercased
     * filterCode contains its code; the last match gives the position, and with no match every
     * entry, "none" included, is unselected and position stays 0.
     */
    public void reloadData(final String filterCode) {
        buildFilterList();
        int position = 0;
        for (AppBaseModel mInfoModel : filterInfos) {
            Log.d("tracer", "applyLocalFilter: "+filterCode.toLowerCase()+" - "+mInfoModel.getFilterTypeCode());
            if (filterCode.toLowerCase().contains(mInfoModel.getFilterTypeCode())) {
                mInfoModel.setSelected(true);
                position = filterInfos.indexOf(mInfoModel);
            }else {
                mInfoModel.setSelected(false);
            }
        }
        // The adapter gets the list and position at once; the engine update and plain scroll
        // follow one second later on the handler.
        adapter.updateInfosAndApplyNewly(this.filterInfos, position);

        Message msg = new Message();
        msg.what = updateMessageId;
        msg.obj = filterCode;
        msg.arg1 = position;
        handler.sendMessageDelayed(msg, 1000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case updateMessageId:
                updateFilter((String) msg.obj, msg.arg1);
                break;
            default:
                break;
        }

        return true;
    }
}
