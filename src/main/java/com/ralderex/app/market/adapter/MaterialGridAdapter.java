/*
 * Feeds a four-column GridView of material thumbnails, where each cell is square in height and
 * gets its image through ImageLoader.
 */
package com.ralderex.app.market.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralderex.app.R;
import com.ralderex.app.util.image.ImageLoader;
import com.ralderex.app.common.model.MaterialItem;

import java.util.List;

public class MaterialGridAdapter extends BaseAdapter {

    private Context context;
    private List<MaterialItem> materials;

    private int itemWidth;

    public MaterialGridAdapter(Context context, List<MaterialItem> materials, int width) {
        this.context = context;
        this.materials = materials;

        int gap = (int) this.context.getResources().getDimension(R.dimen.effect_sticker_detail_grid_gap);
        Log.d("janedoe", "EffectGap: " + gap);
        // Four columns with five gaps: a width of 1000 and a gap of 20 give (1000 - 100) / 4 = 225
        // as the cell height.
        itemWidth = (width - gap * 5) / 4;
    }

    @Override
    public int getCount() {
        return materials == null ? 0 : materials.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout params are set by hand; a recycled view keeps
        // the height it was given when first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.item_material, null);
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth);
            view.setLayoutParams(param);
        }
        MaterialItem item = materials.get(i);
        ImageView imageView = (ImageView) view.findViewById(R.id.material);
        // The thumbnail is reloaded on every call, so a recycled cell never keeps the previous
        // item's image.
        ImageLoader.loadImage(context, item.thumbImg, imageView);
        return view;
    }
}
