/*
 * Turns one album's Item list into grid cells whose type comes from the item's flags. The types
 * are: a camera tile that opens CameraActivity; a photo thumbnail with a check mark, loaded
 * through the shared MatisseConfig image engine; a date header; and an empty full-width container
 * for ad rows. Photo taps and long presses go to one MediaItemListener with the item and its
 * current adapter position. All thumbnails load at one size, computed from the grid on first use
 * and then cached.
 */
package com.ralderex.app.album.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.matisse.engine.impl.ImageEngine;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Photo grid of one album. View types: 1 capture tile, 2 photo, 3 date header, 4 ad row; 3 and 4
 * span a whole row. The list handed to setData is kept, not copied, so the caller's check marks
 * (Item.checked) show after notifyItemChanged.
 */
public class AlbumMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_MEDIA = 2;
    private static final int VIEW_TYPE_DATE = 3;
    private static final int VIEW_TYPE_AD = 4;

    private final Context context;
    private final RecyclerView recyclerView;
    private final Drawable placeholder = new ColorDrawable(Color.LTGRAY);
    private List<Item> items = new ArrayList<>();
    private MediaItemListener listener;
    private int imageResize;

    public AlbumMediaAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    public void setData(List<Item> items) {
        // A null list becomes empty. Nothing is notified here, so the caller must refresh the grid
        // after setting data.
        this.items = items != null ? items : new ArrayList<Item>();
    }

    public void registerItemClickListener(MediaItemListener listener) {
        this.listener = listener;
    }

    public void releaseAdRes() {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = items.get(position);
        // The checks run in this order, so an item flagged as capture and also as a date or ad is
        // shown as the capture tile. Any unflagged item is a photo.
        if (item.isCapture()) {
            return VIEW_TYPE_CAPTURE;
        } else if (item.isDate()) {
            return VIEW_TYPE_DATE;
        } else if (item.isAD()) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_MEDIA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_DATE) {
            return new DateViewHolder(inflater.inflate(R.layout.item_album_media_date, parent, false));
        } else if (viewType == VIEW_TYPE_AD) {
            // The ad row is a bare FrameLayout with match_parent width. Binding leaves it empty,
            // because neither holder class matches it.
            FrameLayout adContainer = new FrameLayout(parent.getContext());
            adContainer.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(adContainer) {
            };
        }
        // Capture (type 1) and photo (type 2) both use this layout, so the capture tile reuses the
        // thumbnail and check views.
        return new MediaViewHolder(inflater.inflate(R.layout.item_album_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Item item = items.get(position);
        // dateTaken is read as milliseconds since the epoch, as Date(long) expects. It is shown in
        // the default locale's medium date style.
        if (holder instanceof DateViewHolder) {
            ((DateViewHolder) holder).date.setText(
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(item.dateTaken)));
        } else if (holder instanceof MediaViewHolder) {
            MediaViewHolder mediaHolder = (MediaViewHolder) holder;
            if (item.isCapture()) {
                // CENTER keeps the camera icon at its own size instead of stretching it across the
                // cell.
                mediaHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                mediaHolder.thumbnail.setImageResource(android.R.drawable.ic_menu_camera);
                mediaHolder.check.setVisibility(View.GONE);
                // The capture tile opens the app camera, as the empty-album view does.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CameraActivity.class);
                        intent.putExtra("from", "cameraBtn");
                        context.startActivity(intent);
                    }
                });
                // Clearing the long-press listener leaves no long-press action on the capture
                // tile. The tile never reaches the MediaItemListener.
                holder.itemView.setOnLongClickListener(null);
                // Returning early skips the thumbnail load and the listener wiring below.
                return;
            }
            // Photos crop to fill the square cell.
            mediaHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (MatisseConfig.getInstance().imageEngine == null) {
                // The engine is created lazily on the shared config, as AlbumListAdapter does, if
                // nothing has set one yet.
                MatisseConfig.getInstance().imageEngine = new ImageEngine();
            }
            MatisseConfig.getInstance().imageEngine.loadGifThumbnail(context, getImageResize(),
                    placeholder, mediaHolder.thumbnail, item.getContentUri());
            // The mark reflects Item.checked at bind time. The caller flips the flag and calls
            // notifyItemChanged to update it.
            mediaHolder.check.setVisibility(item.checked ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The item is the one captured at bind time. The position is read at tap
                        // time and can be NO_POSITION (-1) during a removal.
                        listener.onItemClick(v, item, holder.getAdapterPosition());
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(v, item, holder.getAdapterPosition());
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Cell width in pixels times MatisseConfig.thumbnailScale, from the grid's span count.
     */
    private int getImageResize() {
        // Zero means the size is not yet computed. Once set, the size is kept even if the grid
        // later changes width or span count.
        if (imageResize == 0) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int spanCount = layoutManager instanceof GridLayoutManager
                    ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
            int width = recyclerView.getWidth() > 0 ? recyclerView.getWidth()
                    : context.getResources().getDisplayMetrics().widthPixels;
            float scale = MatisseConfig.getInstance().thumbnailScale > 0 ? MatisseConfig.getInstance().thumbnailScale : 1f;
            // width / spanCount is integer division done before scaling. For example, 1080 px over
            // 4 spans is 270, and a thumbnailScale of 0.5 gives 135. A scale of 0 or below counts
            // as 1, and max() keeps the result at least 1.
            imageResize = Math.max(1, (int) (width / spanCount * scale));
        }
        return imageResize;
    }

    public interface MediaItemListener {
        void onItemClick(View view, Item item, int position);

        void onItemLongClick(View view, Item item, int position);
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View check;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.media_thumbnail);
            check = itemView.findViewById(R.id.media_check);
        }
    }

    private static class DateViewHolder extends RecyclerView.ViewHolder {
        final TextView date;

        DateViewHolder(View itemView) {
            super(itemView);
            // The root view of the date layout is itself the TextView.
            date = (TextView) itemView;
        }
    }
}
