/*
 * Builds a one-column list of art styles from the bundled magicthumbnails assets and sends each
 * click either back to the caller or to a detail screen. onViewCreated sets up the grid and its
 * spacing and then calls initData. initData makes one MagicStyleInfo per asset file, sets
 * isFakeLocal from the names AnalyticsUtils returns, sorts the items and attaches a fresh adapter.
 * A click records selectedPosition, and onResume re-reads the flag for that item so a change made
 * on the detail screen appears in the list. newInstance stores the argument that onCreate reads
 * back.
 */
package com.ralderex.app.market.effect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.market.activity.EffectArtDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.adapter.EffectArtAdapter;
import com.ralderex.app.market.adapter.bean.SerializableInt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EffectArtFragment extends BaseErrorFragment implements EffectArtAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private EffectArtAdapter adapter;
    private List<SerializableInt> items = new ArrayList<>();
    /**
     * Holds the index of the last clicked item. It starts at 0, so the first onResume refreshes
     * the first item.
     */
    private int selectedPosition = 0;
    /**
     * Serves both as the grid's span count and as the span each item takes, which gives a single
     * column.
     */
    private final int initialSpan = 1;
    /**
     * Maps the number parsed from each "styleN" asset name to the value stored in showName, which
     * ArtComparator sorts by. Each of the entries 1 to 14 maps to itself.
     */
    private final HashMap<Integer, Integer> styleIdMap = new HashMap<Integer, Integer>() {
        {
            put(1, 1);
            put(2, 2);
            put(3, 3);
            put(4, 4);
            put(5, 5);
            put(6, 6);
            put(7, 7);
            put(8, 8);
            put(9, 9);
            put(10, 10);
            put(11, 11);
            put(12, 12);
            put(13, 13);
            put(14, 14);

        }
    };

    /**
     * Re-reads the fake-local list, sets isFakeLocal on the item at position, and then asks the
     * adapter to redraw the item at selectedPosition. A null list, a position out of range or an
     * item that is not a MagicStyleInfo is ignored. A read error is printed and leaves the flag
     * unchanged.
     */
    private void refreshLocalStatus(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            SerializableInt data = items.get(position);
            if (data instanceof MagicStyleInfo) {
                try {
                    List<String> fakeLocals = new ArrayList<>();
                    fakeLocals.addAll(AnalyticsUtils.getFakeLocalArts(getActivity()));
                    ((MagicStyleInfo) items.get(position)).isFakeLocal = fakeLocals.contains(((MagicStyleInfo) data).name);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                if (adapter != null) {
                    adapter.notifyItemChanged(selectedPosition);
                }
            }
        }

    }

    /**
     * Stores the flag under "enable_head_ad". onCreate copies it into headAdEnabled.
     */
    public static EffectArtFragment newInstance(boolean headAdEnabled) {
        EffectArtFragment fragment = new EffectArtFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("enable_head_ad", headAdEnabled);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Rebuilds items from the asset folder and replaces the adapter on each call. It uses
     * recyclerView, so it must run after onViewCreated has looked that view up.
     */
    public void initData() {
        try {
            items.clear();
            List<String> fakeLocals = AnalyticsUtils.getFakeLocalArts(getActivity());
            String[] list = getResources().getAssets().list("magicthumbnails");
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    MagicStyleInfo styleInfo = new MagicStyleInfo(2);
                    // The name is the file name up to its first dot and the id is what remains
                    // after "style" is removed. For example, "style3.png" gives the name "style3"
                    // and the id 3.
                    styleInfo.name = list[i].split("\\.")[0];
                    styleInfo.uri = "file:///android_asset/magicthumbnails/" + list[i];
                    int styleId = Integer.valueOf(styleInfo.name.replace("style", ""));
                    // the first two styles are always marked as available locally
                    if (styleId <= 2) {
                        AnalyticsUtils.writeFakeLocalArt(getActivity(), styleInfo.name);
                        // The list is read again after the write so that the contains check below
                        // sees the new entry.
                        fakeLocals = AnalyticsUtils.getFakeLocalArts(getActivity());
                    }
                    styleInfo.isFakeLocal = fakeLocals.contains(styleInfo.name);
                    styleInfo.showName = styleIdMap.get(styleId);
                    items.add(styleInfo);

                }
                // The items are sorted with ArtComparator.
                Collections.sort(items, new ArtComparator());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        adapter = new EffectArtAdapter(getActivity(), items);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires arguments to be set, as newInstance does. The default of true applies only
        // when the key is missing.
        headAdEnabled = getArguments().getBoolean("enable_head_ad", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect_art, container, false);
    }

    @Override
    public void onItemClick(int position, SerializableInt data, boolean needwork) {
        // The position is kept so that onResume can refresh this item's flag after the detail
        // screen returns.
        selectedPosition = position;
        itemClicked = true;
        if (getActivity() != null) {
            if (data instanceof MagicStyleInfo) {
                if (((MagicStyleInfo) data).isFakeLocal) {
                    // Only launch code 96 together with needwork skips the detail screen. That
                    // path hands the style back as the result, finishes the activities above
                    // NewMainActivity, then finishes this one. Every other click opens
                    // EffectArtDetailActivity with request code 34.
                    if (96 == EffectsActivity.launchFrom) {
                        if (needwork) {
                            Intent intent = new Intent();
                            intent.putExtra("apply_art", ((MagicStyleInfo) data));
                            intent.putExtra("showEffectInters", true);
                            intent.putExtra("stashUri", true);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            MagicPhotoApplication.activityStack.finishActivityAboveClassName(NewMainActivity.class);
                            getActivity().finish();
                        } else {
                            Intent intent = new Intent(getActivity(), EffectArtDetailActivity.class);
                            intent.putExtra("data", ((MagicStyleInfo) data));
                            getActivity().startActivityForResult(intent, 34);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), EffectArtDetailActivity.class);
                        intent.putExtra("data", ((MagicStyleInfo) data));
                        getActivity().startActivityForResult(intent, 34);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), EffectArtDetailActivity.class);
                    intent.putExtra("data", ((MagicStyleInfo) data));
                    getActivity().startActivityForResult(intent, 34);
                }

            }
        }
        // The event is logged for every click, even when no activity is attached or the data is
        // not a MagicStyleInfo.
        EventLogger.logEvent("market - art - click");
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLocalStatus(selectedPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), initialSpan);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                SerializableInt data = items.get(position);
                // every item takes a single span, whatever its type
                if (data.value == 2) {
                }
                return initialSpan;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (parent.getLayoutManager() instanceof GridLayoutManager) {
                    int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
                    int spanSize = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize();
                    int padding = DisplayUtils.dpToPx(getActivity(), 16);
                    // Only adapter position 0 gets top padding. Each later item is separated from
                    // the one above by that item's 16dp bottom padding, and all items get 16dp on
                    // both sides.
                    if (position < 1) {
                        outRect.set(padding, padding, padding, padding);
                    } else {
                        outRect.set(padding, 0, padding, padding);
                    }
                }
            }
        });
        // This runs last because initData needs the recyclerView found above.
        initData();
    }

    /**
     * Orders two items by ascending showName only when both have value 2. Every other pair
     * compares as equal.
     */
    public class ArtComparator implements Comparator<SerializableInt> {

        @Override
        public int compare(SerializableInt o1, SerializableInt o2) {
            if (o1.value == o2.value && o1.value == 2) {
                return ((MagicStyleInfo) o1).showName > ((MagicStyleInfo) o2).showName ? 1 : -1;
            }
            return 0;
        }
    }
}
