/*
 * Shows each Album as an AlbumItem cell sized to one grid column. A cover tap becomes an
 * onAlbumClick call with a null item and the holder's current position. The adapter registers
 * itself as every cell's thumbnail listener and forwards to the single OnMediaClickListener, which
 * may be unset. setData keeps the given list and does not notify, so the caller must refresh the
 * view afterwards.
 */
package com.ralderex.app.album.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralderex.app.album.widget.AlbumItem;
import com.ralderex.app.matisse.engine.impl.ImageEngine;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of album covers, one square AlbumItem per album. A tap on a cover reports the album with
 * no item.
 */
public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AlbumItem.OnThumbnailClickListener {

    private final Context context;
    private final RecyclerView recyclerView;
    private final Drawable placeholder = new ColorDrawable(Color.LTGRAY);
    private List<Album> albums = new ArrayList<>();
    private OnMediaClickListener listener;

    public AlbumListAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    public void setData(List<Album> albums) {
        this.albums = albums != null ? albums : new ArrayList<Album>();
    }

    public void registerOnMediaClickListener(OnMediaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumItem cell = new AlbumItem(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the cell.
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (MatisseConfig.getInstance().imageEngine == null) {
            // If nothing has set the shared MatisseConfig engine yet, it is created here, before
            // the cell is bound.
            MatisseConfig.getInstance().imageEngine = new ImageEngine();
        }
        AlbumItem cell = (AlbumItem) holder.itemView;
        // AlbumItem passes the first ItemData value on as the thumbnail size in pixels.
        cell.preBindMedia(new AlbumItem.ItemData(getCellSize(), placeholder, false, holder));
        // preBindMedia runs first so the cell has its size, placeholder and holder before
        // bindMedia loads the album.
        cell.bindMedia(albums.get(position));
        cell.setOnMediaGridClickListener(this);
    }

    @Override
    public void onThumbnailClicked(ImageView thumbnail, Album album, RecyclerView.ViewHolder holder) {
        if (listener != null) {
            listener.onAlbumClick(album, null, holder.getAdapterPosition());
        }
    }

    private int getCellSize() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Layout managers other than GridLayoutManager count as one column.
        int spanCount = layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        // Before the first layout the RecyclerView is 0 wide, so the screen width stands in.
        int width = recyclerView.getWidth() > 0 ? recyclerView.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        // Example: 1080 pixels over 3 spans gives 360. The max() call keeps the size at least 1.
        return Math.max(1, width / spanCount);
    }

    public interface OnMediaClickListener {
        void onAlbumClick(Album album, Item item, int position);
    }
}
