/*
 * Shows filter items as square cover cards in a RecyclerView, each with a cover image, the item's
 * name and a button. At bind time the button is filled with the apply label when the name is a
 * local PIP frame, or a downloaded one that passes its integrity check. Otherwise it is hollow
 * with the free label. Taps on a card go to the ItemClickListener set through
 * setOnItemCLickListener, together with the item and its bind-time position.
 */
package com.ralderex.app.market.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.market.pip.PipEditor;
import com.lionmobi.cfilter.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class EffectCoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * With a non-null list the constructor keeps that same list, so the caller's own changes show
     * up after a notify. With null, this list stays empty.
     */
    private List<FilterItem> items = new ArrayList<>();
    Context context;
    private ItemClickListener<FilterItem> listener;
    private int itemWidth;

    public EffectCoverAdapter(Context context, List<FilterItem> datas) {
        this.context = context;
        if(null != datas) {
            this.items = datas;
        }
        // Side of each square cover: half of the screen width left after three 16dp gaps, e.g.
        // (1080 - 144) / 2 = 468px on a 1080px, 3x-density screen.
        itemWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16) * 3) / 2;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FilterItem filterItem = items.get(position);
        CoverViewHolder coverViewHolder = (CoverViewHolder) holder;
        // New square params on every bind keep the cover at itemWidth by itemWidth, whatever the
        // layout file declares. LinearLayout params expect the image's parent to be a
        // LinearLayout.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        coverViewHolder.image.setLayoutParams(params);
        // With no coverUrl no load is started, and a recycled row drops the cover it showed.
        if (filterItem.coverUrl != null) {
            // Glide keeps the downloaded source in its disk cache and decodes the image at the
            // cover's own size.
            Glide.with(context)
                    .load(filterItem.coverUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(itemWidth, itemWidth)
                    .into(coverViewHolder.image);
        } else {
            Glide.clear(coverViewHolder.image);
        }
        coverViewHolder.title.setText(filterItem.name);

        //set Free/Apply start
        if (PipEditor.isLocalFrameName(filterItem.name)) {
            coverViewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.btn_blue_fill_4dp));
            coverViewHolder.button.setText(R.string.apply_txt);
            coverViewHolder.button.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            // Only names that are not local frames reach this storage check, which looks for a
            // downloaded and verified copy on every bind.
            boolean isPipDownload = FileUtils.isPIPHasDownloadAndVerifyIntegrity(context, filterItem.name);
            if (isPipDownload) {
                coverViewHolder.button.setBackground(context.getResources().getDrawable(R.drawable.btn_blue_fill_4dp));
                coverViewHolder.button.setText(R.string.apply_txt);
                coverViewHolder.button.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                coverViewHolder.button.setBackground(
                        context.getResources().getDrawable(R.drawable.btn_blue_hollow_4dp));
                coverViewHolder.button.setText(R.string.free_txt);
                coverViewHolder.button.setTextColor(context.getResources().getColor(R.color.main_blue));
            }
        }
        //set Free/Apply end
        coverViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemCLickListener(filterItem, position);
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_effect_item_only_cover, parent, false);
        return new CoverViewHolder(view);
    }


    private class CoverViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView image;
        private TextView button;

        public CoverViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_item);
            image = (ImageView) itemView.findViewById(R.id.iv_item);
            button = (TextView) itemView.findViewById(R.id.btn_item);
        }
    }

    /**
     * Replaces any earlier listener; null stops callbacks.
     */
    public void setOnItemCLickListener(ItemClickListener<FilterItem> listener) {
        this.listener = listener;
    }
}
