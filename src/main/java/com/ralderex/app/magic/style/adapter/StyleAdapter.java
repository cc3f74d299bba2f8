/*
 * Feeds a RecyclerView from a list of SerializableInt entries whose value doubles as the view
 * type: 2 binds a MagicStyleInfo style tile and 3 a market tile. Both holders forward clicks to
 * the single OnItemClickListener with the adapter position. Selection is left to the caller, and
 * the check mark comes from each style's visible flag on the next bind.
 */
package com.ralderex.app.magic.style.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.market.adapter.bean.SerializableInt;

import java.util.List;

public class StyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Held by reference, not copied; a caller that changes it must notify the adapter.
     */
    private List<SerializableInt> styles;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClicked(View v, int position);
    }

    public StyleAdapter(Context context, List<SerializableInt> styles, OnItemClickListener listener) {
        this.context = context;
        this.styles = styles;
        this.listener = listener;
    }

    private RecyclerView.ViewHolder createStyleViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_magic_style, parent, false);
        return new StyleViewHolder(v);
    }

    private RecyclerView.ViewHolder createMarketViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_magic_market, parent, false);
        return new MarketViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 2 or 3 returns null, so every entry's value must be one of those
        // two.
        switch (viewType) {
            case 2:
                return createStyleViewHolder(parent);
            case 3:
                return createMarketViewHolder(parent);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return styles == null ? 0 : styles.size();
    }

    @Override
    public int getItemViewType(int position) {
        SerializableInt bean = styles.get(position);
        return bean.value;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SerializableInt beanBase = styles.get(position);
        if (beanBase.value == 2) {
            // An entry with value 2 must be a MagicStyleInfo, or this cast throws.
            MagicStyleInfo styleBean = (MagicStyleInfo) styles.get(position);
            int width = DisplayUtils.dpToPx(context, 56);
            // Loads the style image into a 56dp square, showing a 20% thumbnail first.
            Glide
                    .with(context)
                    .load(styleBean.uri)
                    .override(width, width)
                    .thumbnail(0.2f)
                    .into(((StyleViewHolder) holder).image);
            ((StyleViewHolder) holder).name.setText(styleBean.name);
            // GONE collapses the check mark for unselected styles.
            int visibility = styleBean.visible ? View.VISIBLE : View.GONE;
            ((StyleViewHolder) holder).selectedIcon.setVisibility(visibility);
        } else if (beanBase.value == 3) {
        }
    }

    public class MarketViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public MarketViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition may be RecyclerView.NO_POSITION while the item is being removed;
            // it is passed on unchanged.
            listener.onItemClicked(v, getAdapterPosition());
        }

    }

    public class StyleViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ImageView image;
        TextView name;
        View selectedIcon;

        StyleViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.style_img);
            name = v.findViewById(R.id.style_name);
            selectedIcon = v.findViewById(R.id.iv_selected);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClicked(v, getAdapterPosition());
        }
    }
}
