/*
 * Shows an array of ColorOption entries as a row of round example images in a RecyclerView and
 * marks one of them as selected. Each cell is a bare ImageView built in onCreateViewHolder.
 * onBindViewHolder loads the option's example file through Glide with a circle crop, and draws a
 * blue ring when the position equals selectIndex. Taps are passed to the ItemClickListener with
 * the option and its current adapter position. The setters only store the new array or index.
 */
package com.ralderex.app.beauty.sticker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralderex.app.R;
import com.ralderex.app.beauty.color.ColorOption;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.transform.CircleTransform;
import com.ralderex.app.market.adapter.ItemClickListener;

public class BeautyExampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ItemClickListener<ColorOption> itemClickListener;
    private ColorOption[] items;
    /**
     * Side length of each square cell in pixels: 36dp of image plus paddingDp, which gives 38dp
     * with the default padding.
     */
    private int itemSizePx;
    private int selectIndex = 0;
    private int paddingDp = 2;
    private int paddingPx = 0;

    public BeautyExampleAdapter(ColorOption[] items, Context context) {
        this.items = items;
        this.context = context;
        paddingPx = DisplayUtils.dp2px(context, paddingDp);
        // paddingPx is applied on all four sides, so a 38dp cell leaves 34dp for the image itself.
        itemSizePx = DisplayUtils.dp2px(context, 36 + paddingDp);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ImageView imageView = (ImageView) holder.itemView;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from binding, so a moved
                // item reports where it is now. A holder that is no longer in the adapter gives
                // -1, which the range check below drops.
                int currentPos = holder.getAdapterPosition();
                if (BeautyExampleAdapter.this.itemClickListener != null && currentPos >= 0 && currentPos < items.length) {
                    BeautyExampleAdapter.this.itemClickListener.onItemCLickListener(items[currentPos], currentPos);
                }
            }
        });
        Glide.with(context)
                .load(items[position].getExampleFilePath())
                .transform(new CircleTransform(context))
                .into(imageView);
        // Recycled views may still carry the ring from an earlier position, so cells that are not
        // selected clear their background explicitly.
        if (position == selectIndex) {
            imageView.setBackgroundResource(R.drawable.blue_circle_border);
        } else {
            imageView.setBackground(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ImageView imageView = new ImageView(context);
        imageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(itemSizePx, itemSizePx));
        return new RecyclerView.ViewHolder(imageView) {
        };
    }

    public void setBlendColors(ColorOption[] colors) {
        // Only replaces the array reference; no change notification is sent here.
        this.items = colors;
    }

    public void setOnItemClickListener(ItemClickListener<ColorOption> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectIndex(int selectIndex) {
        // Only stores the index; cells keep their old ring until they are bound again.
        this.selectIndex = selectIndex;
    }
}
