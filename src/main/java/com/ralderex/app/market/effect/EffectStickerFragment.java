/*
 * Lists market sticker packs in a two-column grid under two leading full-width entries, grouped
 * under title rows, and opens or applies a sticker when it is tapped. onCreate sets up
 * MarketRepository, preferences, a Handler and the banner ad loader; onViewCreated configures the
 * grid and calls loadData. loadData takes the category from the per-language JSON cache when the
 * stored server and sticker versions match, and otherwise requests it; each path ends by posting
 * loadMessage. handleMessage then rebuilds items, drops undownloaded recommended stickers and
 * attaches a new adapter, handing it any banner ad that arrived earlier. onResume re-checks the
 * download state of the last clicked entry.
 */
package com.ralderex.app.market.effect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.ads.AdLoader;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.model.MarketCategory;
import com.ralderex.app.common.model.RecommendSticker;
import com.ralderex.app.common.model.StickerGroup;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.utils.AdIds.GmsAdIds;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.adapter.EffectStickerAdapter;
import com.ralderex.app.market.adapter.bean.FlaggedIndex;
import com.ralderex.app.market.adapter.bean.IndexBase;
import com.ralderex.app.market.adapter.bean.LabeledGridCell;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EffectStickerFragment extends BaseErrorFragment implements Handler.Callback,
        EffectStickerAdapter.OnStickerItemClickListener {

    /**
     * Message code posted by both loadData paths; handleMessage reacts to no other code.
     */
    private final int loadMessage = 16;
    private final String categoryKey = "market_category";

    /**
     * Adapter data, mutated in place: entries 0 and 1 are FlaggedIndex rows (header and ad row),
     * followed by title and sticker cells. The span lookup reads it by adapter position.
     */
    private List<IndexBase> items = new ArrayList<>();
    /**
     * Position of the last clicked entry, re-checked in onResume.
     */
    private int selectedIndex = 0;

    private SharedPreferences prefs;

    private EffectStickerAdapter adapter;
    private MarketRepository marketApi;
    private RecyclerView recyclerView;
    private MarketCategory category;
    private Handler handler;
    private final int spanCount = 2;

    private AdLoader bannerAd;
    /**
     * Last ad delivered by the loader, kept outside the adapter because handleMessage replaces the
     * adapter on every rebuild.
     */
    private Object pendingAd;

    /**
     * Each group adds a LabeledGridCell (index 1) followed by one LanguageGridCell (index 2) per
     * sticker. The group number starts at 1, and a single counter numbers titles and stickers
     * together. Example: group A with two stickers and group B with one give header, ad row, A
     * (pos 1), two cells (pos 2, 3), B (pos 4) and one cell (pos 5). A null category leaves just
     * the two leading entries.
     */
    private List<IndexBase> buildItems(MarketCategory category) {
        List<IndexBase> items = new ArrayList<>();
        items.add(new FlaggedIndex(3, true));
        items.add(new FlaggedIndex(4, true));
        if (category != null) {
            List<StickerGroup> groups = new ArrayList<>();
            groups.addAll(category.groups);
            int position = 1;
            int i = 1;
            for (StickerGroup group : groups) {
                items.add(new LabeledGridCell(1, i, position, group.name));
                position++;
                for (StickerItem item : group.items) {
                    items.add(new LanguageGridCell(2, i, position, item));
                    position++;
                }
                i++;
            }
        }
        return items;
    }

    // Leaves out sticker cells that are recommended and not downloaded yet.
    private List<IndexBase> filterRecommended(List<IndexBase> items) {
        // When marketApi is null nothing is kept, not even the two leading entries.
        List<IndexBase> kept = new ArrayList<>();
        if (marketApi != null) {
            List<RecommendSticker> recommendStickers = marketApi.getRecommendSticker();
            for (IndexBase item : items) {
                boolean skip = false;
                if (item instanceof LanguageGridCell) {
                    for (RecommendSticker recommendSticker : recommendStickers) {
                        // Matched by id against every recommended sticker; a matching entry stays
                        // once it is downloaded.
                        if (recommendSticker.id == ((LanguageGridCell) item).info.id && !((LanguageGridCell) item).info.downloaded) {
                            skip = true;
                            break;
                        }
                    }
                }
                if (!skip) {
                    kept.add(item);
                }
            }
        }
        return kept;
    }

    /**
     * Asks MarketRepository whether all parts (sticker.total) of the sticker are present, stores
     * the answer in the cell, then redraws selectedIndex, which is the position onResume passes
     * in. An empty list or an out-of-range position throws inside the try and is only logged.
     */
    private void refreshItemState(int position) {
        try {
            IndexBase item = items.get(position);
            if (item instanceof LanguageGridCell) {
                final StickerItem sticker = ((LanguageGridCell) items.get(position)).info;
                ((LanguageGridCell) items.get(position)).info.downloaded = MarketRepository.isComplete(getActivity(), sticker.id,
                        sticker.total);
                if (adapter != null) {
                    adapter.notifyItemChanged(selectedIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is read back in onCreate, which defaults to true when it is absent.
     */
    public static EffectStickerFragment newInstance(boolean enableHeadAd) {
        EffectStickerFragment fragment = new EffectStickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("enable_head_ad", enableHeadAd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cache key carries the in-app language, so each language keeps its own JSON. The cached
     * JSON is used only when server_market_version equals current_sticker_version and that
     * language's JSON is present; otherwise the category is requested from the network. Relies on
     * prefs, marketApi and handler from onCreate.
     */
    private void loadData() {
        String languageKey = "market_data_" + AnalyticsUtils.getInAppLanguage(getContext());
        String languageJson = PreferenceUtils.getLocalStickerDataShared(getActivity()).getString(languageKey, "");
        Log.d("jdoe", "languageCheck:inAppLanguage: " + AnalyticsUtils.getInAppLanguage(getContext()) + "\n" + languageJson);
        String newVersion = prefs.getString(
                "server_market_version", "0");
        String oldVersion = prefs.getString(
                "current_sticker_version", "0");

        Log.d("jdoe", "languageCheck:initData: " + oldVersion + "-" + newVersion + "; " + languageJson);
        if (newVersion.equals(oldVersion) && !TextUtils.isEmpty(languageJson)) {
            // Entry 1 of the parsed map is taken as the sticker category, the same key the network
            // path reads.
            category = (MarketCategory) marketApi.getMarketCategory(languageJson).get(1);
            handler.sendEmptyMessage(loadMessage);
        } else {
            // The toast appears only after a failed earlier request.
            if (this.refreshPending) {
                ToastUtils.show(getString(R.string.txt_request_data), Toast.LENGTH_LONG);
            }
            marketApi.getMarketCategory(categoryKey, new ResultCallback<Map<Integer,
                    MarketCategory>>() {
                @Override
                public void onFailure(int code, String message) {
                    // On failure the category is cleared, so the rebuilt list holds only the two
                    // leading entries and the error view appears; refreshPending lets
                    // onPageSelected and the retry button try again.
                    EffectStickerFragment.this.refreshPending = true;
                    EffectStickerFragment.this.category = null;
                    handler.sendEmptyMessage(loadMessage);
                }

                @Override
                public void onSuccess(Map<Integer, MarketCategory> marketCategories) {
                    EffectStickerFragment.this.refreshPending = false;
                    EffectStickerFragment.this.category = marketCategories.get(1);
                    handler.sendEmptyMessage(loadMessage);
                }
            });
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        setErrorOnClickListener(retryListener);
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Sticker cells take one column, everything else the full row.
                return items.get(position).index == 2 ? 1 : spanCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (parent.getLayoutManager() instanceof GridLayoutManager) {
                    GridLayoutManager.LayoutParams param = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    int spanIndex = param.getSpanIndex();
                    // spanCount / 2 is 1, so this branch handles sticker cells. The left column
                    // gets 16dp left and 8dp right, and the right column gets 8dp left and 16dp
                    // right, giving 16dp edges and a 16dp gap, plus 16dp below each row.
                    if (param.getSpanSize() == spanCount / 2) {
                        if (spanIndex == 0) {
                            outRect.set(DisplayUtils.dpToPx(getActivity(), 16), 0, DisplayUtils.dpToPx(getActivity(), 8),
                                    DisplayUtils.dpToPx(getActivity(), 16));
                        } else if (spanIndex == 1) {
                            outRect.set(DisplayUtils.dpToPx(getActivity(), 8), 0, DisplayUtils.dpToPx(getActivity(), 16),
                                    DisplayUtils.dpToPx(getActivity(), 16));
                        }
                    } else if (position == 1) {
                        int space = DisplayUtils.dpToPx(getActivity(), 16);
                        outRect.set(space, space, space, 0);
                    }
                }
            }
        });
        loadData();
    }

    /**
     * A fresh adapter is made on each rebuild, so the click listener and any pendingAd are applied
     * again; nothing happens while the fragment is detached.
     */
    private void setupAdapter() {
        if (getActivity() != null) {
            adapter = new EffectStickerAdapter(getActivity(), items);
            adapter.setListener(this);
            if (pendingAd != null) {
                adapter.updateItemAd(pendingAd);
            }
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        }
    }

    private void updateEmptyState() {
        // Only the two leading entries (header and ad row) count as empty and show the error view.
        if (items.size() <= 2) {
            showErrorTv();
        } else {
            hideErrorTv();
        }
    }

    /**
     * Runs on the looper of the Handler created in onCreate. It marks the data as loaded even
     * after a failure, rebuilds items from category and returns true to consume the message.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case loadMessage:
                dataLoaded = true;
                items.clear();
                items.addAll(filterRecommended(buildItems(category)));
                setupAdapter();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        headAdEnabled = getArguments().getBoolean("enable_head_ad", true);
        Log.d("jdoe", "EffectSticker: " + headAdEnabled);
        if (activity != null) {
            marketApi = new MarketRepository(activity);
            prefs = PreferenceUtils.getLocalStatShared(activity);
            // Handler(this) routes posted messages to handleMessage.
            handler = new Handler(this);
        }
        initBannerAd();
    }

    /**
     * Resolves the unit id for the EFFECT_STICKER_BANNER location, falling back to the built-in
     * id, and starts loading; results arrive through adFillListener. Does nothing while the
     * fragment is detached.
     */
    public void initBannerAd() {
        Log.d("jdoe", "EffectSticker-initHeaderAD.channel:"+MagicPhotoApplication.getInstance().commonHelper.getChannel());

        String headAdId = DisplayUtils.getAdmobAdId(MagicPhotoApplication.getInstance(),
                "EFFECT_STICKER_BANNER", GmsAdIds.EFFECT_STICKER_BANNER.id);

        if (getActivity() != null) {
            bannerAd = new AdLoader.Builder()
                    .setContext(getActivity())
                    .setAdmobNativeId(headAdId)
                    .setMopubID(null)
                    .setLocation("EFFECT_STICKER_BANNER")
                    .setFillListener(adFillListener)
                    .build();
            bannerAd.init();
        }
    }

    /**
     * True only once an adapter exists and reports its ad as loaded.
     */
    public boolean isHeaderAdLoaded() {
        return adapter != null && adapter.isAdLoaded();
    }

    /**
     * Ads arriving while the activity finishes are ignored. Any other ad is kept in pendingAd,
     * which setupAdapter hands to each new adapter.
     */
    private AdLoader.AdFillListener adFillListener = new AdLoader.AdFillListener() {
        @Override
        public void fillAd(Object ad) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                pendingAd = ad;
                if (adapter != null) {
                    adapter.updateItemAd(ad);
                }
            }
        }
    };

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_effect_sticker, viewGroup, false
        );
    }

    @Override
    public void onItemClick(int position, IndexBase item, boolean isApply) {
        selectedIndex = position;
        this.itemClicked = true;

        if (getActivity() != null && item instanceof LanguageGridCell) {
            if (((LanguageGridCell) item).info.downloaded) {
                final CategoryInfo info = ((LanguageGridCell) item).info;
                if (EffectsActivity.launchFrom == 81) {
                    Intent intent = new Intent();
                    intent.putExtra("use_sticker", info.name);
                    intent.putExtra("use_sticker_id", info.id);
                    intent.putExtra("beauty_type", "sticker");
                    intent.putExtra("showEffectInters", true);
                    Uri uri = UriStash.retrieve();
                    if (uri != null) {
                        intent.putExtra("beauty_input_uri", uri);
                    }
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else if (EffectsActivity.launchFrom == 83) {
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    intent.putExtra("use_sticker", info.name);
                    intent.putExtra("use_sticker_id", info.id);
                    intent.putExtra("beauty_type", "sticker");
                    intent.putExtra("showEffectInters", true);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(getActivity(), EffectStickerDetailActivity.class);
                    // The host is cast to EffectsActivity here, so this path needs that activity.
                    // The ever_from tag is added for launch code 132, or when the activity was
                    // ever reached from main_sticker or main_filter.
                    if (EffectsActivity.launchFrom == 132
                            || ((EffectsActivity) getActivity()).isEverFrom(
                            "main_sticker")
                            || ((EffectsActivity) getActivity()).isEverFrom(
                            "main_filter")
                            ) {
                        intent.putExtra("ever_from", "main_sticker");
                    }
                    intent.putExtra("cate_info", ((LanguageGridCell) item).info);
                    getActivity().startActivityForResult(intent, 32);
                }

            } else {
                Intent intent = new Intent(getActivity(), EffectStickerDetailActivity.class);
                if (EffectsActivity.launchFrom == 132
                        || ((EffectsActivity) getActivity()).isEverFrom(
                        "main_sticker")
                        || ((EffectsActivity) getActivity()).isEverFrom(
                        "main_filter")
                ) {
                    intent.putExtra("ever_from", "main_sticker");
                }
                intent.putExtra("cate_info", ((LanguageGridCell) item).info);
                getActivity().startActivityForResult(intent, 32);
            }
        }
        EventLogger.logEvent("market - sticker - click");
    }

    /**
     * Error-view retry: it reloads only when a network is connected, otherwise it just swaps the
     * error text.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                loadData();
            } else {
                updateErrorMsg(R.string.network_error);
            }
        }
    };

    public void onDestroyView() {
        super.onDestroyView();
        // The loader is released with the view, while pendingAd stays, so the adapter built for a
        // recreated view can still show the last ad.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onPageSelected() {
        super.onPageSelected();
        // Retries only when the list holds just its two leading entries and the last request failed.
        if (this.items.size() <= 2 && refreshPending) {
            loadData();
        }
    }

    public void onResume() {
        super.onResume();
        // Picks up a download finished on the detail screen, so the clicked cell redraws with its
        // new state.
        refreshItemState(selectedIndex);
    }

    /**
     * Set by handleMessage after every rebuild, whether the category came from the cache, the
     * network or a failed request.
     */
    private boolean dataLoaded = false;
}
