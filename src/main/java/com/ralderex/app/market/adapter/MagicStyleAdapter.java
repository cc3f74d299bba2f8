/*
 * Shows a row of style covers, one for each entry of a shared name-to-config map, in the map's
 * iteration order. A row finds its entry by walking the map up to its position, loads that entry's
 * cover file with Glide, and on click reports the style name and position. The selected position
 * is only stored here; setting it does not refresh the rows.
 */
package com.ralderex.app.market.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralderex.app.R;
import com.ralderex.app.market.adapter.bean.PIPConfigBean;
import com.ralderex.app.market.pip.PipEditor;

import java.util.Iterator;
import java.util.Map;

public class MagicStyleAdapter extends RecyclerView.Adapter<MagicStyleAdapter.MagicStyleViewHolder> {


    Context context;
    Map<String, PIPConfigBean> styles;
    ItemClickListener<String> listener;
    /**
     * Position whose row shows the selected icon; 0 until setSelectPosition changes it.
     */
    int selectedPosition = 0;

    public MagicStyleAdapter(Context context, Map<String, PIPConfigBean> styles) {
        this.context = context;
        this.styles = styles;
    }

    @Override
    public void onBindViewHolder(MagicStyleViewHolder holder, final int position) {

        String styleName = "";
        PIPConfigBean styleConfig = null;

        // Locks the map while walking it, so code that also synchronizes on this map cannot change
        // it in the middle of the walk.
        synchronized (styles) {
            Iterator<Map.Entry<String, PIPConfigBean>> it = styles.entrySet().iterator();
            int i = 0;
            while (it.hasNext()) {

                Map.Entry<String, PIPConfigBean> entry = it.next();

                // The icon is set on every pass, so with an empty map its visibility is left
                // unchanged.
                if (position == selectedPosition) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedIcon.setVisibility(View.GONE);
                }

                // With entries A, B, C, position 2 skips A and B and picks C; a position past the
                // end leaves the name at its initial value and the config null, so no image is
                // loaded.
                if (i == position) {
                    styleName = entry.getKey();
                    styleConfig = entry.getValue();
                    break;
                }
                i++;
            }
        }

        if (styleConfig != null) {
            // The cover name is appended straight after the config dir path, so one of the two has
            // to supply the path separator.
            Uri uri = Uri.parse("file://" + PipEditor.getConfigDirPath(context, styleName) + styleConfig.getCover());
            Glide.with(context).load(uri).placeholder(R.drawable.image_load).into(holder.styleImage);
        }

        // Copied into a final local so the click listener keeps the key that was bound.
        final String styleKey = styleName;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemCLickListener(styleKey, position);
            }
        });
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    @Override
    public MagicStyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MagicStyleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_magic_style, parent, false), viewType);
    }

    public int getSelectPosition() {
        return selectedPosition;
    }


    @Override
    public int getItemCount() {
        return styles == null ? 0 : styles.size();
    }


    public void setOnItemClickListener(final ItemClickListener<String> listener) {
        this.listener = listener;
    }

    /**
     * Only stores the value; rows already bound keep showing the old selection until they are
     * bound again.
     */
    public void setSelectPosition(int position) {
        this.selectedPosition = position;
    }


    protected class MagicStyleViewHolder extends RecyclerView.ViewHolder {
        ImageView styleImage;
        TextView nameText;
        View selectedIcon;

        MagicStyleViewHolder(View itemView, int position) {
            super(itemView);
            styleImage = (ImageView) itemView.findViewById(R.id.style_img);
            nameText = (TextView) itemView.findViewById(R.id.style_name);
            selectedIcon=itemView.findViewById(R.id.iv_selected);
        }
    }
}
