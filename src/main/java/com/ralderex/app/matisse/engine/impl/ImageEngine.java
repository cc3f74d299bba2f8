/*
 * Wraps the Glide calls that the picker uses. One call loads a still thumbnail straight into an
 * ImageView; the other loads an image into a caller-supplied target at high priority.
 */
package com.ralderex.app.matisse.engine.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads picker images with Glide.
 */
public class ImageEngine {

    /**
     * Loads the first frame only, cropped to a resize x resize square.
     */
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        if (resize > 0) {
            // asBitmap decodes a single still frame. override sizes the decode to the square
            // before centerCrop fills it.
            Glide.with(context).load(uri).asBitmap().placeholder(placeholder)
                    .override(resize, resize).centerCrop().into(imageView);
        } else {
            // A non-positive resize skips override, so the decode size is left to Glide and the
            // ImageView.
            Glide.with(context).load(uri).asBitmap().placeholder(placeholder)
                    .centerCrop().into(imageView);
        }
    }

    public void loadImage(Context context, int resizeX, int resizeY, SimpleTarget<GlideDrawable> target, Uri uri) {
        // HIGH priority lets this request run ahead of lower-priority loads that are queued.
        Glide.with(context).load(uri).override(resizeX, resizeY).priority(Priority.HIGH).into(target);
    }
}
