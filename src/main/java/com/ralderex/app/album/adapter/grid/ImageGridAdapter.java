/*
 * Binds a list of VaultFileState entries to square grid cells. Each cell loads its entry's
 * privacyPath through Glide, using the adapter's single EncryptedImageLoader. Each cell shows a
 * check mark when the entry is selected and forwards taps and long presses to one
 * OnItemClickListener. The list is kept by reference, so changes to it appear only after the
 * caller notifies the adapter. The click handlers read the listener field when the tap happens, so
 * the listener can be set or replaced at any time.
 */
package com.ralderex.app.album.adapter.grid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralderex.app.R;
import com.ralderex.app.album.vault.EncryptedImageLoader;
import com.ralderex.app.album.vault.model.pojo.VaultFileState;

import java.util.List;

/**
 * Square cells of vault photos. The encrypted files are decoded in memory by EncryptedImageLoader
 * and never cached on disk.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {

    private final Context context;
    private final List<VaultFileState> items;
    private final float thumbnailMultiplier;
    private final int itemWidth;
    private final EncryptedImageLoader imageLoader = new EncryptedImageLoader();
    private OnItemClickListener listener;

    /**
     * @param thumbnailSize percent of the cell size loaded first as a quick preview
     * @param itemWidth     cell width and height in pixels
     */
    public ImageGridAdapter(Context context, List<VaultFileState> items, int thumbnailSize, int itemWidth) {
        this.context = context;
        this.items = items;
        // The percent becomes a fraction for Glide's thumbnail(). For example, 25 gives 0.25, so a
        // quarter-size preview loads before the full cell-size image.
        this.thumbnailMultiplier = thumbnailSize / 100f;
        this.itemWidth = itemWidth;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid shows no cells.
        return items == null ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false);
        // The height is forced to the width passed in, which makes the cell square as long as the
        // grid gives it that same width.
        view.getLayoutParams().height = itemWidth;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        VaultFileState state = items.get(position);
        // Entries with no file skip the image load, and only their check mark is updated.
        if (state.file != null) {
            // override() decodes at the cell size, and centerCrop fills the square, so the bitmap
            // matches the cell rather than the photo's full size.
            Glide.with(context).using(imageLoader).load(state.file.privacyPath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(itemWidth, itemWidth)
                    .centerCrop()
                    .thumbnail(thumbnailMultiplier)
                    .into(holder.thumbnail);
        }
        holder.check.setVisibility(state.selected ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time rather than bind time, so it follows later
                    // inserts and removals. It is NO_POSITION (-1) while the item is being
                    // removed.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View check;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.vault_thumbnail);
            check = itemView.findViewById(R.id.vault_check);
        }
    }
}
