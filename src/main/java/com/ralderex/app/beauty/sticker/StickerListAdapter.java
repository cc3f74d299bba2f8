/*
 * Binds a list of StickerBean entries into image cells for a grid, loading each image from the
 * app's bundled assets or from a local file depending on the bean's source type. Entries whose
 * path is the literal "null" or "separator" are shown empty and made unclickable, except at
 * position 0. A click reports only the bound position to an OnStickerClickListener, and the owning
 * pager maps that position back to a bean. A light-background mode puts a rounded white backdrop
 * behind asset stickers.
 */
package com.ralderex.app.beauty.sticker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.R;
import com.ralderex.app.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.StickerViewHolder> {
    private List<StickerBean> stickers = new ArrayList<>();
    private Context context;
    private AssetManager assetManager;
    private OnStickerClickListener clickListener;
    private boolean lightBackground;

    public StickerListAdapter(Context context, List<StickerBean> stickers) {
        this.context = context;
        this.stickers = stickers;
        this.assetManager = context.getAssets();
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid.
        return stickers == null ? 0 : stickers.size();
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, final int position) {
        StickerBean bean = stickers.get(position);
        String path = bean.getPath();
        try {
            // Cleared first because a recycled holder may still carry the white backdrop from an
            // asset sticker.
            holder.image.setBackground(null);
            // placeholder entries show nothing and cannot be clicked
            if (position != 0 && "null".equals(path)) {
                holder.image.setImageBitmap(null);
                holder.image.setClickable(false);
            } else if (position != 0 && "separator".equals(path)) {
                holder.image.setImageBitmap(null);
                holder.image.setClickable(false);
            } else {
                // Type 16 loads from assets and type 17 from a file path. Any other type loads no
                // image but still gets the click listener below.
                if (bean.getSrcType() == 16) {
                    ImageLoader.loadAssetsImage(context, path, holder.image);
                    Drawable bg = this.lightBackground
                            ? context.getResources().getDrawable(R.drawable.rounded_white_20_bg)
                            : null;
                    holder.image.setBackground(bg);
                } else if (bean.getSrcType() == 17) {
                    ImageLoader.loadLocalFileImage(context, path, holder.image);
                }
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured at bind time. The listener is called without
                        // a null check, so it must be set before the user can tap a cell.
                        clickListener.onClick(position);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from the lookup or image loading is printed and the cell is left as
            // far as it got, so one bad entry does not stop the rest of the list from binding.
            e.printStackTrace();
        }
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sticker_item_layout, null);
        return new StickerViewHolder(view);
    }

    public void setIsLightBg(boolean isLightBg) {
        // Read only in onBindViewHolder, so it should be set before the adapter is attached.
        this.lightBackground = isLightBg;
    }

    public void setOnStickerListItemClickedListener(OnStickerClickListener clickedListener) {
        this.clickListener = clickedListener;
    }

    public interface OnStickerClickListener {
        void onClick(int childrenPosition);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public StickerViewHolder(View convertView) {
            super(convertView);
            image = (ImageView) convertView.findViewById(R.id.sticker_item_iv);
        }
    }
}
