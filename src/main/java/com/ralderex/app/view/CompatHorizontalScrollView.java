/*
 * Builds one centred TextView per title inside a horizontal LinearLayout that scrolls with the
 * strip. A tap on an entry moves selectedIndex to it, recolours every entry and smooth-scrolls the
 * strip so the entry is centred, then notifies the listener. The selection survives
 * setIndicatorData while the index still fits. A tap is the only way to change it.
 */
package com.ralderex.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A sideways strip of text entries of which one is selected. A tap selects the entry, brings it
 * to the middle and reports its index.
 */
public class CompatHorizontalScrollView extends HorizontalScrollView {

    private static final int SELECTED_COLOR = Color.WHITE;
    /**
     * White at alpha 0x99, so unselected entries show as semi-transparent white.
     */
    private static final int NORMAL_COLOR = 0x99FFFFFF;

    private final LinearLayout container;
    private OnItemSelectListener itemSelectListener;
    /**
     * Index of the highlighted entry. It is not reset on a null list, and it may point past the
     * children until the next setIndicatorData.
     */
    private int selectedIndex;

    public CompatHorizontalScrollView(Context context) {
        this(context, null);
    }

    public CompatHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setItemSelectListener(OnItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    /**
     * Replaces the entries; the selection stays on the same index while it still exists.
     */
    public void setIndicatorData(List<String> titles) {
        container.removeAllViews();
        // A null list leaves the strip empty and keeps selectedIndex. An empty list resets it to
        // 0, because 0 >= 0.
        if (titles == null) {
            return;
        }
        if (selectedIndex >= titles.size()) {
            selectedIndex = 0;
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < titles.size(); i++) {
            TextView entry = new TextView(getContext());
            entry.setText(titles.get(i));
            entry.setGravity(Gravity.CENTER);
            entry.setPadding(padding, 0, padding, 0);
            entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Each listener captures its own index copy, because the loop variable cannot be used
            // inside the anonymous class.
            final int index = i;
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The strip is updated before the listener runs, so the listener already sees
                    // the new entry highlighted.
                    select(index);
                    if (itemSelectListener != null) {
                        itemSelectListener.onSelectItemClick(index);
                    }
                }
            });
            container.addView(entry, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateColors();
    }

    private void select(int index) {
        selectedIndex = index;
        updateColors();
        // The strip is scrolled so that the entry's centre sits under the strip's centre. For
        // example, an entry with left 400 and width 80 in a 360-wide strip gives 440 − 180 = 260.
        // HorizontalScrollView clamps values past either end.
        View entry = container.getChildAt(index);
        if (entry != null) {
            smoothScrollTo(entry.getLeft() + entry.getWidth() / 2 - getWidth() / 2, 0);
        }
    }

    private void updateColors() {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(i == selectedIndex ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    public interface OnItemSelectListener {
        void onSelectItemClick(int index);
    }
}
