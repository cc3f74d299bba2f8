/*
 * RecyclerView adapter over AppBaseModel filter entries, where each model's selected flag drives
 * the framing. select rewrites every flag and redraws the whole list. Clicks go through select and
 * then to OnFilterChangeListener, while updateInfosAndApplyNewly swaps the list and selects
 * without calling the listener.
 */
package com.ralderex.app.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.beauty.config.BeautyConfig;
import com.ralderex.app.common.model.AppBaseModel;
import com.ralderex.app.common.utils.FilterNameUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter strip: one thumbnail and name per filter code, the selected one framed. A tap selects
 * the filter and reports its code and position.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    /** Style of the strip over the camera preview: light text on the dark preview. */
    private static final int STYLE_CAMERA = 1;

    private final Context context;
    /**
     * STYLE_CAMERA gives white names; any other value gives dark grey.
     */
    private final int style;
    private final int selectedColor;
    private List<AppBaseModel> filterInfos = new ArrayList<>();
    private OnFilterChangeListener listener;

    public FilterAdapter(Context context, int style, String[] languages) {
        this.context = context;
        this.style = style;
        this.selectedColor = context.getResources().getColor(R.color.main_blue);
    }

    public FilterAdapter(Context context, String[] languages) {
        // Style 0 is the default, dark-grey style.
        this(context, 0, languages);
    }

    public void setFilterInfos(List<AppBaseModel> filterInfos) {
        // A null list becomes empty; a given list is kept by reference, so selection flags are set
        // on the caller's own models.
        this.filterInfos = filterInfos != null ? filterInfos : new ArrayList<AppBaseModel>();
        notifyDataSetChanged();
    }

    /**
     * Takes a rebuilt list and selects the entry at position.
     */
    public void updateInfosAndApplyNewly(List<AppBaseModel> filterInfos, int position) {
        this.filterInfos = filterInfos != null ? filterInfos : new ArrayList<AppBaseModel>();
        select(position);
    }

    public void setOnFilterChangeListener(OnFilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Exactly the entry at position is marked; an out-of-range value such as -1 leaves none
     * selected.
     */
    private void select(int position) {
        for (int i = 0; i < filterInfos.size(); i++) {
            filterInfos.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filterInfos.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AppBaseModel info = filterInfos.get(position);
        String code = info.getFilterTypeCode();
        holder.thumb.setImageResource(FilterNameUtils.FilterEffect2Res(code));
        // A BeautyConfig with a non-empty name shows that name; any other entry gets the name
        // FilterNameUtils derives from its code.
        if (info instanceof BeautyConfig && !TextUtils.isEmpty(((BeautyConfig) info).name)) {
            holder.name.setText(((BeautyConfig) info).name);
        } else {
            holder.name.setText(FilterNameUtils.FilterType2Name(code));
        }
        int textColor = style == STYLE_CAMERA ? Color.WHITE : Color.DKGRAY;
        holder.name.setTextColor(info.isSelected() ? selectedColor : textColor);
        // The selected thumbnail gets the selected colour as its background; the others are
        // transparent.
        holder.thumb.setBackgroundColor(info.isSelected() ? selectedColor : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is read at click time, since the bound position
                // may be stale after list changes; NO_POSITION means the item is no longer in the
                // adapter's data.
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                select(clicked);
                // The listener runs after select, so it sees the new selection already stored.
                if (listener != null) {
                    listener.onFilterChanged(filterInfos.get(clicked).getFilterTypeCode(), clicked);
                }
            }
        });
    }

    public interface OnFilterChangeListener {
        void onFilterChanged(String code, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        /**
         * Views looked up once per holder and reused on every bind.
         */
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.filter_thumb);
            name = (TextView) itemView.findViewById(R.id.filter_name);
        }
    }
}
