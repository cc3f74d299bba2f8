/*
 * Shows picture-in-picture frames in a two-column grid, with built-in frames from the app assets
 * first and market frames after them. onViewCreated builds the adapter over pipList and creates
 * the result callback, and onActivityCreated then calls updateData, which asks MarketRepository
 * for the category and hands it that callback. Both callback branches clear pipList, load the
 * asset frames into localPipList once and append them, then append either the fresh market items
 * (also saved to PipCategoryStore) or, on failure, the items saved last time. A failure sets
 * refreshPending, which makes onPageSelected and the retry button request again.
 */
package com.ralderex.app.market.effect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.FilterCategory;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.FilterMarketResponse;
import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.market.activity.EffectPIPActivity;
import com.ralderex.app.market.activity.EffectPIPDetailActivity;
import com.ralderex.app.market.activity.MarketPIPActivity;
import com.ralderex.app.market.adapter.EffectCoverAdapter;
import com.ralderex.app.market.adapter.ItemClickListener;
import com.ralderex.app.market.pip.PipCategoryStore;
import com.ralderex.app.market.pip.PipEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EffectPipFragment extends BaseErrorFragment {

    EffectCoverAdapter adapter;
    MarketRepository marketApi;
    RecyclerView recyclerView;

    private ResultCallback<FilterMarketResponse> callback;
    /**
     * Built-in frames read from assets, always placed at the head of pipList; they are read again
     * only while this list is still empty.
     */
    private List<FilterItem> localPipList = new ArrayList();

    private int spacing;

    /**
     * Starts true and is cleared by the first response of either kind; from then on every onResume
     * issues a new request.
     */
    private boolean needsRefresh = true;
    /**
     * The same list object the adapter displays, so it is cleared and refilled in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    private List<FilterItem> pipList = new ArrayList();

    /**
     * Error-view retry: it requests again only when a network is connected, otherwise it just
     * swaps the error text.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                updateData();
            } else {
                updateErrorMsg(R.string.network_error);
            }
        }
    };

    /**
     * Flattens the items of every category into one list in response order. A null response,
     * category list or item list adds nothing, so the result is never null.
     */
    private static List<FilterItem> parseCategories(FilterMarketResponse filterMarketResponse) {
        List<FilterItem> result = new ArrayList<>();
        if (filterMarketResponse != null && filterMarketResponse.categories != null) {
            for (FilterCategory category : filterMarketResponse.categories) {
                if (category.items != null) {
                    result.addAll(category.items);
                }
            }
        }
        return result;
    }


    public static EffectPipFragment newInstance(String title) {
        return new EffectPipFragment();
    }

    /**
     * Each subfolder of pip_config becomes one built-in item. A .zip gives the name, with its
     * four-character suffix cut off so "x.zip" becomes "x", and the filterFile asset URL; a .jpg
     * gives the cover URL. A folder lacking either file is skipped, and if a folder holds several
     * files of one kind, the last one listed wins.
     */
    private void loadLocalPips() throws IOException {
        // Returns at once when frames are already cached or the fragment is detached; asset
        // listing errors propagate to the callback's catch.
        if (localPipList.size() <= 0 && getActivity() != null) {
            AssetManager assetManager = MagicPhotoApplication.getInstance().getAssets();
            String[] folders = assetManager.list("pip_config");
            if (folders != null && folders.length > 0) {
                for (String folderName : folders) {
                    String[] frames = assetManager.list("pip_config/" + folderName);
                    FilterItem pipItem = new FilterItem();
                    for (String fileName : frames) {
                        if (fileName.endsWith(".zip")) {
                            pipItem.name = fileName.substring(0, fileName.length() - 4);
                            pipItem.filterFile = "file:///android_asset/pip_config/" + folderName + "/" + fileName;
                        }
                        if (fileName.endsWith(".jpg")) {
                            pipItem.coverUrl = "file:///android_asset/pip_config/" + folderName + "/" + fileName;
                        }
                    }
                    if (!TextUtils.isEmpty(pipItem.filterFile) && !TextUtils.isEmpty(pipItem.coverUrl)) {
                        pipItem.builtIn = true;
                        localPipList.add(pipItem);
                    }
                }
            }
        }
    }

    /**
     * Must run before updateData, since the request is handed whatever callback is current;
     * onViewCreated calls it and onDestroyView sets it back to null.
     */
    private void createCallback() {
        this.callback = new ResultCallback<FilterMarketResponse>() {
            public void onFailure(int code, String message) {
                try {
                    EffectPipFragment.this.needsRefresh = false;
                    EffectPipFragment.this.pipList.clear();
                    EffectPipFragment.this.loadLocalPips();
                    EffectPipFragment.this.pipList.addAll(EffectPipFragment.this.localPipList);
                    // Falls back to the market items stored by the last successful response, so an
                    // offline refresh still lists them after the built-ins.
                    EffectPipFragment.this.pipList.addAll(PipCategoryStore.getPipCategory());
                    EffectPipFragment.this.adapter.notifyDataSetChanged();
                    // Marks the load as failed, so the next updateData shows the loading toast and
                    // onPageSelected may retry.
                    EffectPipFragment.this.refreshPending = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onSuccess(FilterMarketResponse pipMarketResponse) {
                try {
                    EffectPipFragment.this.needsRefresh = false;
                    EffectPipFragment.this.pipList.clear();
                    EffectPipFragment.this.loadLocalPips();
                    EffectPipFragment.this.pipList.addAll(EffectPipFragment.this.localPipList);

                    List<FilterItem> list = parseCategories(pipMarketResponse);
                    // Stores the fresh items so a later failure can still show them.
                    PipCategoryStore.savePipCategory(list);

                    EffectPipFragment.this.pipList.addAll(list);
                    EffectPipFragment.this.adapter.notifyDataSetChanged();
                    EffectPipFragment.this.refreshPending = false;
                    // Only a successful response sets dataLoaded.
                    EffectPipFragment.this.dataLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private boolean dataLoaded = false;

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        updateData();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The unit of the grid gutters: outer edges get twice this value and each cell gets one
        // unit toward its neighbour.
        this.spacing = DisplayUtils.dpToPx(context, 8);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_effect_pip, viewGroup, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.callback = null;
    }

    public void onPageSelected() {
        super.onPageSelected();
        // A pipList no longer than the built-in list means no market items are showing; together
        // with a failed last request, this triggers a retry.
        if (pipList.size() <= localPipList.size() && refreshPending) {
            updateData();
        }
    }

    public void onResume() {
        super.onResume();
        if (!this.needsRefresh) {
            updateData();
        }
    }

    public void onViewCreated(View view, Bundle bundle) {
        setErrorOnClickListener(retryListener);
        super.onViewCreated(view, bundle);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        this.adapter = new EffectCoverAdapter(getContext(), this.pipList);
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // With spacing s = 8dp in pixels, the left column gets 2s left and s right, and the
            // right column gets s left and 2s right, so both outer margins and the middle gap are
            // 16dp; the first two positions also get 2s on top. Offsets apply only under a
            // GridLayoutManager.
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
                    if (childAdapterPosition == 0) {
                        rect.set(EffectPipFragment.this.spacing * 2, EffectPipFragment.this.spacing * 2, EffectPipFragment.this.spacing, 0);
                    } else if (childAdapterPosition == 1) {
                        rect.set(EffectPipFragment.this.spacing, EffectPipFragment.this.spacing * 2, EffectPipFragment.this.spacing * 2, 0);
                    } else if (spanIndex % 2 == 0) {
                        rect.set(EffectPipFragment.this.spacing * 2, 0, EffectPipFragment.this.spacing, 0);
                    } else if (spanIndex % 2 == 1) {
                        rect.set(EffectPipFragment.this.spacing, 0, EffectPipFragment.this.spacing * 2, 0);
                    }
                }
            }
        });
        this.recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setOnItemCLickListener(new ItemClickListener<FilterItem>() {
            public void onItemCLickListener(FilterItem frame, int position) {
                boolean frameReady = false;
                // A frame counts as ready when it has a built-in name or its download exists and
                // passes the integrity check.
                if (!PipEditor.isLocalFrameName(frame.name) && !FileUtils.isPIPHasDownloadAndVerifyIntegrity(EffectPipFragment.this.getActivity(), frame.name)) {
                    frameReady = false;
                } else {
                    frameReady = true;
                }
                if (frameReady) {
                    // Entry type 112 sends a ready frame straight into the editor with the stored
                    // source and closes this screen. Any other entry type, and any frame that is
                    // not ready, opens the detail screen.
                    if (MarketPIPActivity.entryType == 112) {
                        EffectPIPActivity.start(EffectPipFragment.this.getActivity(), frame.name, true, MarketPIPActivity.pipSource);
                        EffectPipFragment.this.getActivity().finish();
                    } else {
                        EffectPIPDetailActivity.start(EffectPipFragment.this.getContext(), frame);
                    }
                } else {
                    EffectPIPDetailActivity.start(EffectPipFragment.this.getContext(), frame);
                }
                EventLogger.logEvent("market - pip - click");
            }
        });
        createCallback();
    }

    protected void updateData() {
        // The repository is created lazily on first use.
        if (this.marketApi == null) {
            this.marketApi = new MarketRepository(getContext());
        }
        // The toast appears only when the previous request failed.
        if (refreshPending) {
            ToastUtils.show(getString(R.string.txt_request_data), Toast.LENGTH_LONG);
        }
        this.marketApi.getPIPMarketCategory("market_category", this.callback);
    }
}
