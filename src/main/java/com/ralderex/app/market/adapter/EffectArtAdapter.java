/*
 * Shows a RecyclerView list of style entries where each entry's SerializableInt value picks the
 * row layout: 3 for a header, 2 for a style card and 4 for an empty-title row. Only style cards
 * are bound. Each card gets a title, a preview image and a button whose label depends on whether
 * the style is marked local. The card and its button both send clicks to this adapter's onClick,
 * which reads the position and item stored as view tags at bind time and passes them to the
 * registered OnItemClickListener. For MagicStyleBase items, onClick also starts the detail screen.
 */
package com.ralderex.app.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.image.ImageLoader;
import com.ralderex.app.magic.model.style.MagicStyleBase;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.market.activity.EffectArtDetailActivity;
import com.ralderex.app.market.adapter.bean.SerializableInt;

import java.util.ArrayList;
import java.util.List;

public class EffectArtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Own copy of the rows. The constructor copies the caller's list into it, so later changes to
     * that list are not seen here.
     */
    private List<SerializableInt> items = new ArrayList<>();
    private OnItemClickListener listener;
    private Context context;
    private LayoutInflater inflater;
    private int itemWidth;

    public EffectArtAdapter(Context context, List<SerializableInt> datas) {
        this.context = context;
        // A null datas makes ArrayList.addAll throw, so callers must pass a list, even an empty
        // one.
        this.items.addAll(datas);
        inflater = LayoutInflater.from(context);
        // Half of the screen width left after three 16dp gaps, which gives two columns; on a
        // 1080px screen at 3x density: (1080 - 3 * 48) / 2 = 468px.
        itemWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16) * 3) / 2;
    }

    /** 创建 Header View */
    public RecyclerView.ViewHolder createHeaderView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_effect_header, parent, false);
        return new HeaderViewHolder(view);
    }

    /** 创建 Content View */
    public RecyclerView.ViewHolder createItemView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_effect_item, parent, false);
        return new ItemViewHolder(view);
    }

    /** 创建 Empty Title View */
    public RecyclerView.ViewHolder createEmptyTitleView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_effect_empty_title, parent, false);
        return new EmptyTitleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own value field doubles as its view type, so onCreateViewHolder and
        // onBindViewHolder both depend on each row carrying 2, 3 or 4.
        return items.get(position).value;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 2:
                // Rows of type 2 are taken to be MagicStyleInfo; this cast is the rule that every
                // row with value 2 must keep.
                MagicStyleInfo info = (MagicStyleInfo) items.get(position);
                String title = context.getResources().getString(R.string.style_txt) + info.name;
                ((ItemViewHolder) holder).title.setText(title);
                // A bundled drawable named "compare_" plus the style name is used first. An id of
                // 0 counts as no bundled image, and then the style image at uri is loaded.
                int imgId = DisplayUtils.getDrawableIdWithName(context, "compare_" + info.name);
                if (imgId != 0) {
                    ImageLoader.loadLocalImage(context, imgId, ((ItemViewHolder) holder).image);
                } else {
                    ImageLoader.loadImage(context, info.uri, ((ItemViewHolder) holder).image);
                }

                // Local styles are labelled apply and the others free. After that, the position
                // and the item are tagged onto both the card and its button, which share this
                // adapter as click listener, so onClick can recover the row from the tapped view
                // alone.
                if (info.isFakeLocal) {
                    ((ItemViewHolder) holder).button.setText(R.string.apply_txt);
                } else {
                    ((ItemViewHolder) holder).button.setText(R.string.free_txt);
                }
                (((ItemViewHolder) holder).itemView).setTag(R.id.tag_art_position, position);
                (((ItemViewHolder) holder).itemView).setTag(R.id.tag_art_data, info);
                (((ItemViewHolder) holder).itemView).setOnClickListener(this);
                (((ItemViewHolder) holder).button).setTag(R.id.tag_art_position, position);
                (((ItemViewHolder) holder).button).setTag(R.id.tag_art_data, info);
                (((ItemViewHolder) holder).button).setOnClickListener(this);
                break;
            // Header and empty-title rows bind nothing; their layouts are shown as inflated.
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            return createHeaderView(parent);
        } else if (viewType == 2) {
            return createItemView(parent);
        } else if (viewType == 4) {
            return createEmptyTitleView(parent);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The data tag is only present on views bound as style cards. The MagicStyleInfo check
        // comes first, so a MagicStyleInfo item always takes the first branch.
        SerializableInt data = (SerializableInt) v.getTag(R.id.tag_art_data);
        if (data instanceof MagicStyleInfo) {
            int pos = (int) v.getTag(R.id.tag_art_position);
            Intent intent = new Intent(context, EffectArtDetailActivity.class);
            intent.putExtra("data", data);
            // For MagicStyleInfo the listener alone handles the click. apply is true only when the
            // tapped view is the card's button (btn_item).
            if (listener != null) listener.onItemClick(pos, data, v.getId() == R.id.btn_item);
        } else if (data instanceof MagicStyleBase) {
            int pos = (int) v.getTag(R.id.tag_art_position);
            Intent intent = new Intent(context, EffectArtDetailActivity.class);
            intent.putExtra("data", data);
            if (listener != null) listener.onItemClick(pos, data, v.getId() == R.id.btn_item);
            // For MagicStyleBase the listener is told first, and then the detail screen opens with
            // the item under the "data" extra.
            context.startActivity(intent);
        }
    }

    public void setListener(OnItemClickListener l) {
        // Holds one listener at a time: a later call replaces it, and null turns callbacks off
        // because onClick checks for null.
        listener = l;
    }

    /** 点击回调接口 */
    public interface OnItemClickListener {
        /**
         * pos is the adapter position tagged at bind time; it is not re-read when the click
         * happens.
         */
        public void onItemClick(int pos, SerializableInt item, boolean apply/* 是否是 Apply 按钮 */);
    }

    public class EmptyTitleViewHolder extends RecyclerView.ViewHolder {
        public EmptyTitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the header's ad containers and top image, looked up once when the header row is
     * inflated.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        View adView;
        LinearLayout fbAdContainer;
        FrameLayout admobContainer;
        ImageView topSticker;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ly_ad);
            fbAdContainer = (LinearLayout) itemView.findViewById(R.id.ly_fbad_container);
            admobContainer = (FrameLayout) itemView.findViewById(R.id.ly_admob_container);
            topSticker = (ImageView) itemView.findViewById(R.id.top_sticker);
        }
    }

    /**
     * Keeps the card's title, preview and action button, found once per inflated row so that each
     * bind avoids repeated view lookups.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView image;
        private Button button;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_item);
            image = (ImageView) itemView.findViewById(R.id.iv_item);
            button = (Button) itemView.findViewById(R.id.btn_item);
        }
    }
}
