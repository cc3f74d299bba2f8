/*
 * Wraps a horizontal RecyclerView of color options in a panel and hands data, selection and clicks
 * to a BeautyExampleAdapter that starts empty. Callers set colors and then call
 * notifyDataSetChanged to redraw.
 */
package com.ralderex.app.beauty.panel;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralderex.app.R;
import com.ralderex.app.beauty.color.ColorOption;
import com.ralderex.app.beauty.sticker.BeautyExampleAdapter;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.market.adapter.ItemClickListener;

public class BlendColorPanel extends BasePanel {

    RecyclerView      recyclerView;
    BeautyExampleAdapter blendAdapter;

    public BlendColorPanel(final Context context, int layoutId) {
        super(context, layoutId);

        // An empty array lets the list bind before any colors exist; setBlendColors replaces it
        // later.
        blendAdapter = new BeautyExampleAdapter(new ColorOption[0], context);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(blendAdapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect,
                                       View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each item gets 8dp on both sides, so adjacent items sit 16dp apart, converted to
                // pixels for the screen density.
                outRect.left = DisplayUtils.dp2px(context, 8);
                outRect.right =  DisplayUtils.dp2px(context, 8);
            }
        });
    }

    public void notifyDataSetChanged() {
        blendAdapter.notifyDataSetChanged();

    }

    /**
     * This method does not call notifyDataSetChanged itself; callers pair the two.
     */
    public void setBlendColors(ColorOption[] blendColors) {
        blendAdapter.setBlendColors(blendColors);

    }

    public void setOnItemClickListener(ItemClickListener<ColorOption> listener) {
        blendAdapter.setOnItemClickListener(listener);
    }

    public void setSelectIndex(int selectIndex) {
        blendAdapter.setSelectIndex(selectIndex);
    }

}
