/*
 * Feeds a four-column GridView of stickers with cells of a fixed height, loading each sticker from
 * app assets by its path. Rows after the first whose path is a placeholder marker show a default
 * drawable instead.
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

import com.bumptech.glide.Glide;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.R;
import com.ralderex.app.util.image.ImageLoader;

import java.util.List;

public class StickerGridAdapter extends BaseAdapter {

    private Context context;
    private List<StickerBean> stickers;

    private int itemWidth;

    public StickerGridAdapter(Context context, List<StickerBean> stickers, int width) {
        this.context = context;
        this.stickers = stickers;

        int gap = (int) this.context.getResources().getDimension(R.dimen.effect_sticker_detail_grid_gap);
        Log.d("janedoe", "EffectGap: " + gap);
        // Four columns with five gaps: a width of 1000 and a gap of 20 give (1000 - 100) / 4 = 225
        // as the cell height.
        itemWidth = (width - gap * 5) / 4;
    }

    @Override
    public int getCount() {
        return stickers == null ? 0 : stickers.size();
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
        ImageView imageView = (ImageView) view.findViewById(R.id.material);
        String path = stickers.get(i).getPath();
        // Rows other than the first whose path is the text "null" or "separator" show the default
        // sticker, center-cropped; the first row always goes through loadAssetsImage, whatever its
        // path.
        if(i!=0&&"null".equals(path)){
            Glide.with(context).load(R.drawable.img_main_default_sticker).centerCrop().into(imageView);
        }else if(i!=0&&"separator".equals(path)){
            Glide.with(context).load(R.drawable.img_main_default_sticker).centerCrop().into(imageView);
        }else{
            // Every other path is treated as an asset path.
            ImageLoader.loadAssetsImage(context, path, imageView);
        }
        return view;
    }
}
