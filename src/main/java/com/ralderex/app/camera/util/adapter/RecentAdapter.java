/*
 * Shows media items as thumbnails in a RecyclerView, each loaded asynchronously through the image
 * engine held by the shared picker configuration. A loading overlay stays visible until the load
 * target receives the drawable and hides it. Tapping any thumbnail slides an optional header and
 * footer in or out together, once both have been supplied through the setters.
 */
package com.ralderex.app.camera.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralderex.app.R;
import com.ralderex.app.util.SlideAnimationUtils;
import com.ralderex.app.util.Logger;
import com.ralderex.app.matisse.engine.impl.ImageEngine;
import com.ralderex.app.matisse.internal.utils.SelectionChecker;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {
    /**
     * Cast to Activity when binding, so the adapter must be built with an Activity context.
     */
    private Context context;

    private List<Item> items;
    private View footerView;
    private View headerView;

    public RecentAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
        Logger.d("jdoe", "mList-recent:  "+items.size());
    }

    /**
     * The bars move as a pair: only when both are GONE are both shown; any other state, including
     * just one visible, hides both. Nothing happens until both views are set.
     */
    private void toggleHeaderFooter() {
        if (headerView == null || footerView == null)
            return;

        if (headerView.getVisibility() == View.GONE && footerView.getVisibility() == View.GONE) {
            SlideAnimationUtils.showTitleSetAnimation(headerView);
            SlideAnimationUtils.showBottomSetAnimation(footerView);
        } else {
            SlideAnimationUtils.hiddenTitleSetAnimation(headerView);
            SlideAnimationUtils.hiddenBottomSetAnimation(footerView);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; setmList only swaps the reference, so a notify call is
        // needed before the list redraws.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final RecentAdapter.RecentViewHolder holder, int position) {
        Item item = items.get(position);

        // Set on every bind because holders are recycled; the overlay covers the image a reused
        // holder still shows until the new one arrives.
        holder.loadingView.setVisibility(View.VISIBLE);
        SimpleTarget target = new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource
                    , GlideAnimation<? super GlideDrawable> glideAnimation) {
                holder.thumbnail.setImageDrawable(resource);
                holder.loadingView.setVisibility(View.GONE);
            }
        };
        // The thumbnail is requested at the item's bitmap dimensions as reported by
        // SelectionChecker.
        Point size = SelectionChecker.getBitmapSize(item.getContentUri(), (Activity) context);
        // Creates an engine on the shared config when none was assigned, so binding still has one
        // to load with.
        if (MatisseConfig.getInstance().imageEngine == null) {
            MatisseConfig.getInstance().imageEngine= new ImageEngine();
        }

        MatisseConfig.getInstance().imageEngine.loadImage(context,
                size.x, size.y, target ,item.getContentUri());
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHeaderFooter();
            }
        });
    }

    @Override
    public RecentAdapter.RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.recent_adapter_view, parent, false);
        return new RecentAdapter.RecentViewHolder(view);
    }

    public void setmHeadler(View headler) {
        headerView = headler;
    }

    public void setmFooter(View footer) {
        footerView = footer;
    }

    public class RecentViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View loadingView;

        public RecentViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.recent_item_drawee);
            loadingView = view.findViewById(R.id.loading_layout);
        }

    }

    public void setmList(List<Item> mList) {
        this.items = mList;
    }
}
