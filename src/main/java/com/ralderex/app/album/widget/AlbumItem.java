/*
 * A grid cell that shows an album's cover thumbnail and its name with the item count, and passes
 * on taps on the thumbnail. Callers must call preBindMedia before bindMedia. bindMedia loads the
 * cover at once, using the size and placeholder from that data, and a click passes back the
 * ViewHolder it holds. The layout is inflated into the view when it is built. Setting a click
 * listener is optional.
 */
package com.ralderex.app.album.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;
import com.ralderex.app.matisse.internal.ui.widget.SquareFrameLayout;

import java.io.File;

public class AlbumItem extends SquareFrameLayout implements View.OnClickListener {

    private ImageView thumbnailView;
    private ItemData itemData;
    private TextView nameView;

    private OnThumbnailClickListener listener;
    private Album album;

    public AlbumItem(Context context) {
        super(context);
        initView(context);
    }

    public AlbumItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void updateContent() {
        if (album != null) {
            // Loads the cover at itemData.resize and shows the placeholder until it arrives. When
            // album is null nothing is updated, so the earlier content stays.
            MatisseConfig.getInstance().imageEngine.loadGifThumbnail(getContext(), itemData.resize, itemData.placeholder, thumbnailView, Uri.fromFile
                    (new
                            File(album.getCoverPath())));
            // The label reads as the name followed by the count, e.g. "Camera(12)".
            nameView.setText(album.getDisplayName(getContext()) + "(" + album.getCount() +
                    ")");
        }
    }

    private void initView(Context context) {
        // Because attachToRoot is true, the layout's views are added into this frame, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.grid_item_album_content, this, true);
        thumbnailView = (ImageView) findViewById(R.id.media_thumbnail);
        nameView = (TextView) findViewById(R.id.album_name);
        thumbnailView.setOnClickListener(this);
    }

    public void bindMedia(Album album) {
        this.album = album;
        updateContent();
    }

    public Album getAlbum() {
        return album;
    }

    @Override
    public void onClick(View v) {
        // Only taps on the thumbnail are passed on, and only when a listener is set. itemData must
        // already be set, because its holder goes to the listener.
        if (listener != null && v == thumbnailView) {
            listener.onThumbnailClicked(thumbnailView, album, itemData.holder);
        }
    }

    /**
     * Only stores the data; nothing is redrawn until the next bindMedia.
     */
    public void preBindMedia(ItemData itemData) {
        this.itemData = itemData;
    }

    public void setOnMediaGridClickListener(OnThumbnailClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the thumbnail size, placeholder, selection flag and owning ViewHolder for one cell.
     */
    public static class ItemData {
        int resize;
        Drawable placeholder;
        boolean selected;
        RecyclerView.ViewHolder holder;

        public ItemData(int resize, Drawable placeholder, boolean selected, RecyclerView.ViewHolder
                holder) {
            this.resize = resize;
            this.placeholder = placeholder;
            this.selected = selected;
            this.holder = holder;
        }
    }

    /**
     * Gets the tapped thumbnail, the bound album and the ViewHolder taken from ItemData.
     */
    public interface OnThumbnailClickListener {

        void onThumbnailClicked(ImageView thumbnail, Album album, RecyclerView.ViewHolder holder);
    }
}
