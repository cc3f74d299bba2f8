/*
 * Lists photo filters, with two built-in filters first and market filters after them, and routes
 * each tap by EffectsActivity.launchFrom and download state. A tap can go to the camera, back to
 * the caller, or to a detail screen. updateData runs on resume, when the fragment is shown, and on
 * page selection while refreshPending is set. It parses cached market data when the stored server
 * and current versions match, and requests the market category otherwise. A failed request sets
 * the base label's error text and falls back to the built-in filters, and tapping the label
 * retries when the network is connected. updateDataBase rebuilds the list and marks as downloaded
 * each item whose name matches a file in the filter directory.
 */
package com.ralderex.app.market.effect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.AppConfig;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.FilterCategory;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.FilterMarketResponse;
import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.market.activity.EffectFilterDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.adapter.FeedFilterAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EffectFilterFragment extends BaseErrorFragment implements FeedFilterAdapter.FeedClickListener {
    private RecyclerView recyclerView;
    private MarketRepository marketApi;
    /**
     * This is the category key passed to the market request.
     */
    private String marketCategory = "market_category";
    private FeedFilterAdapter filterAdapter;
    /**
     * This list is handed to filterAdapter. Methods clear and refill it in place and then notify
     * the adapter.
     */
    private List<FilterItem> filters = new ArrayList<>();
    private int itemPadding;

    /**
     * Flattens the items of every category into one list and skips categories whose items are
     * null. A null response or null categories give an empty list. The list is re-sorted after
     * each category is added, so the result is in case-insensitive name order.
     */
    private List<FilterItem> extractFilterItems(FilterMarketResponse filtersResponse) {
        List<FilterItem> list = new ArrayList<>();
        if (filtersResponse != null && filtersResponse.categories != null) {
            for (FilterCategory category : filtersResponse.categories) {
                if (category.items != null) {
                    list.addAll(category.items);
                    Collections.sort(list, new FilterNameComparator());
                }
            }
        }
        return list;
    }

    /**
     * Compares names ignoring case, so "autumn", "Blue" and "cold" sort in that order. Both names
     * must be non-null.
     */
    public class FilterNameComparator implements Comparator<FilterItem> {

        @Override
        public int compare(FilterItem left, FilterItem right) {
            return left.name.compareToIgnoreCase(right.name);
        }
    }


    /**
     * Sets downloaded on an item when any file name in the filter directory contains the item's
     * name, ignoring case. For example, "Vintage.filter" marks "vintage". It only ever sets the
     * flag to true. A missing or empty directory leaves every flag unchanged.
     */
    public static void updateListLocalExistsStatus(List<FilterItem> list, Context context) {
        String rootDir = FileUtils.getFilesDirForFilterFile(context);
        File root = new File(rootDir);
        if (root != null && root.exists() && root.isDirectory()) {
            String[] files = root.list();
            if (files != null && files.length > 0) {
                for (FilterItem item : list) {
                    for (String fileName : files) {
                        if (fileName.toLowerCase().contains(item.name.toLowerCase())) {
                            item.downloaded = true;
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Replaces the list with the two built-in filters only, and is used as the fallback when the
     * market request fails. It needs filterAdapter, which onViewCreated creates.
     */
    public void getLocalFilter() {
        filters.clear();

        FilterItem crayonItem = new FilterItem();
        crayonItem.name = "crayon";
        crayonItem.builtIn = true;
        crayonItem.coverUrl = getURLForResource(R.drawable.effect_filter_crayon);

        FilterItem sketchItem = new FilterItem();
        sketchItem.name = "sketch";
        sketchItem.builtIn = true;
        sketchItem.coverUrl = getURLForResource(R.drawable.effect_filter_sketch);

        filters.add(crayonItem);
        filters.add(sketchItem);
        filterAdapter.notifyDataSetChanged();
    }

    public String getURLForResource(int resourceId) {
        return Uri.parse("android.resource://" + AppConfig.class.getPackage().getName() + "/" + resourceId).toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        itemPadding = DisplayUtils.dpToPx(context, 4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect_filter, container, false);
    }

    /**
     * The list is reloaded each time the fragment is shown again through show/hide.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updateData();
        }
    }

    @Override
    public void onItemClick(View view, FilterItem data, boolean needWork) {

        if (getActivity() != null) {
            String filterName;
            // For built-in filters, launch value 64 opens CameraActivity with the filter and
            // finishes this activity. Value 65 returns the filter as the result. Any other value
            // opens the detail screen with request code 33.
            if (data.builtIn) {
                if (64 == EffectsActivity.launchFrom) {
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    // Because builtIn is already true here, any ".filter" text is removed from the
                    // name.
                    filterName = data.builtIn ? data.name.replace(".filter", "") : data.name;
                    intent.putExtra("apply_type", filterName);
                    intent.putExtra("beauty_type", "filter");
                    startActivity(intent);
                    getActivity().finish();
                } else if (65 == EffectsActivity.launchFrom) {
                    Intent intent = new Intent();
                    intent.putExtra("beauty_type", "filter");
                    intent.putExtra("apply_type", data.builtIn ? data.name.replace(".filter", "") : data.name);
                    intent.putExtra("beauty_type", "filter");
                    intent.putExtra("showEffectInters", true);

                    Uri uri = UriStash.retrieve();
                    if (uri != null) {
                        intent.putExtra("beauty_input_uri", uri);
                    }
                    // The beauty input uri is added only when one is stored.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                } else {
                    Intent intent = new Intent(getActivity(), EffectFilterDetailActivity.class);
                    EffectsActivity activity = (EffectsActivity) getActivity();
                    int from = EffectsActivity.launchFrom;
                    // "main_filter" is forwarded when isEverFrom reports either "main_sticker" or
                    // "main_filter".
                    if (((EffectsActivity) getActivity()).isEverFrom("main_sticker") || ((EffectsActivity) getActivity()).isEverFrom("main_filter")) {
                        intent.putExtra("ever_from", "main_filter");
                    }
                    intent.putExtra("from", from);
                    intent.putExtra("data", data);
                    getActivity().startActivityForResult(intent, 33);
                    // itemClicked is set only on the detail-screen paths. The finishing paths
                    // leave it unchanged.
                    itemClicked = true;
                }
            } else {
                // A downloaded market filter with needWork follows the same 65 and 64 routes as a
                // built-in filter, only tested in the other order. Every other market tap, and any
                // tap on a filter that is not downloaded, opens the detail screen.
                if (data.downloaded) {
                    if (needWork) {
                        if (65 == EffectsActivity.launchFrom) {
                            Intent intent = new Intent();
                            intent.putExtra("beauty_type", "filter");
                            intent.putExtra("apply_type", data.builtIn ? data.name.replace(".filter", "") : data.name);
                            intent.putExtra("showEffectInters", true);
                            Uri uri = UriStash.retrieve();
                            if (uri != null) {
                                intent.putExtra("beauty_input_uri", uri);
                            }
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();

                        } else if (64 == EffectsActivity.launchFrom) {
                            Intent intent = new Intent(getActivity(), CameraActivity.class);
                            filterName = data.builtIn ? data.name.replace(".filter", "") : data.name;
                            intent.putExtra("apply_type", filterName);
                            intent.putExtra("beauty_type", "filter");
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            Intent intent = new Intent(getActivity(), EffectFilterDetailActivity.class);
                            EffectsActivity activity = (EffectsActivity) getActivity();
                            int from = EffectsActivity.launchFrom;
                            if (((EffectsActivity) getActivity()).isEverFrom("main_filter") || ((EffectsActivity) getActivity()).isEverFrom("main_filter") || ((EffectsActivity) getActivity()).isEverFrom("main_sticker")) {
                                intent.putExtra("ever_from", "main_filter");
                            }
                            intent.putExtra("from", from);
                            intent.putExtra("data", data);
                            getActivity().startActivityForResult(intent, 33);
                            itemClicked = true;
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), EffectFilterDetailActivity.class);
                        EffectsActivity activity = (EffectsActivity) getActivity();
                        int from = EffectsActivity.launchFrom;
                        // On this path launch value 133 also forwards "main_filter".
                        if (EffectsActivity.launchFrom == 133 || ((EffectsActivity) getActivity()).isEverFrom("main_filter") || ((EffectsActivity) getActivity()).isEverFrom("main_sticker")) {
                            intent.putExtra("ever_from", "main_filter");
                        }

                        intent.putExtra("from", from);
                        intent.putExtra("data", data);
                        getActivity().startActivityForResult(intent, 33);
                        itemClicked = true;
                    }

                } else {
                    Intent intent = new Intent(getActivity(), EffectFilterDetailActivity.class);
                    EffectsActivity activity = (EffectsActivity) getActivity();
                    int from = EffectsActivity.launchFrom;
                    // For a filter that is not downloaded, "main_filter" is forwarded only for
                    // launch value 133.
                    if (EffectsActivity.launchFrom == 133) {
                        intent.putExtra("ever_from", "main_filter");
                    }
                    intent.putExtra("from", from);
                    intent.putExtra("data", data);
                    getActivity().startActivityForResult(intent, 33);
                    itemClicked = true;
                }
            }
        }
        // The event is logged for every tap, even when no activity is attached.
        EventLogger.logEvent("market - filter - click");
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Page selection reloads only after a failed request left refreshPending set. Otherwise
        // onResume and onHiddenChanged keep the list current.
        if (refreshPending) {
            updateData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This call must come before super.onViewCreated, which builds the error label and reads
        // the listener only at that point.
        setErrorOnClickListener(retryClickListener);
        super.onViewCreated(view, savedInstanceState);
        marketApi = new MarketRepository(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        // The layout is a single vertical column.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        filterAdapter = new FeedFilterAdapter(getActivity(), filters, AnalyticsUtils.getInAppLanguage(getActivity()));
        filterAdapter.setFeedClickListener(this);
        recyclerView.setAdapter(filterAdapter);
    }

    /**
     * Clears the list first, so the list stays empty until the cached parse or the callback
     * refills it. It needs filterAdapter, so it cannot run before onViewCreated. With no activity,
     * data stays empty, which forces a network request.
     */
    public void updateData() {
        FragmentActivity context = getActivity();
        if (marketApi == null) {
            marketApi = new MarketRepository(context);
        }
        String data = "";
        String currentVersion = "";
        String serverVersion = "";
        if (context != null) {
            SharedPreferences preference = PreferenceUtils.getLocalStatShared(context);
            data = preference.getString("filter_market_data", "");
            serverVersion = preference.getString("server_market_version", "0");
            currentVersion = preference.getString("current_filter_market_version", "0");
        }

        filters.clear();
        filterAdapter.notifyDataSetChanged();
        // use the cached market data while it matches the server version, otherwise request it again
        if (!TextUtils.isEmpty(data) && serverVersion.equals(currentVersion)) {
            // For example, stored data with server "5" and current "5" is parsed from the cache. A
            // mismatch such as "6" against "5", or empty data, goes to the network instead.
            updateDataBase(marketApi.getFilterMarketCategory(data));
        } else {
            // The toast appears only on a retry after a failed request.
            if (refreshPending) {
                ToastUtils.show(getString(R.string.txt_request_data), Toast.LENGTH_LONG);
            }
            marketApi.getFilterMarketCategory(marketCategory, new ResultCallback<FilterMarketResponse>() {
                @Override
                public void onFailure(int code, String message) {
                    // Setting this makes the next page selection call updateData again.
                    refreshPending = true;
                    updateErrorMsg(R.string.network_error);
                    // The built-in filters stay visible after a failure.
                    getLocalFilter();

                }

                @Override
                public void onSuccess(FilterMarketResponse resultData) {
                    refreshPending = false;
                    hideErrorTv();
                    recyclerView.setVisibility(View.VISIBLE);
                    updateDataBase(resultData);
                }
            });
        }

    }

    /**
     * Replaces the contents of filters, so answers to two overlapping requests do not show the
     * filters twice. Does nothing while detached from an activity.
     */
    public void updateDataBase(FilterMarketResponse resultData) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            filters.clear();
            FilterItem crayonItem = new FilterItem();
            crayonItem.name = "crayon";
            crayonItem.builtIn = true;
            crayonItem.coverUrl = getURLForResource(R.drawable.effect_filter_crayon);

            FilterItem sketchItem = new FilterItem();
            sketchItem.name = "sketch";
            sketchItem.builtIn = true;
            sketchItem.coverUrl = getURLForResource(R.drawable.effect_filter_sketch);

            filters.add(crayonItem);
            filters.add(sketchItem);

            // Built-in filters stay first, and market items follow in name order.
            filters.addAll(extractFilterItems(resultData));
            // The downloaded flags are set again on every rebuild, and the built-in items are also
            // checked against the file names.
            updateListLocalExistsStatus(filters, activity);
            filterAdapter.notifyDataSetChanged();
        }


    }


    /**
     * The label retries only when the network is connected. Otherwise it just sets the network
     * error text again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                updateData();
            } else {
                updateErrorMsg(R.string.network_error);
            }

        }
    };
}
