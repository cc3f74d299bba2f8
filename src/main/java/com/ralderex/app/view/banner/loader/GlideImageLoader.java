/*
 * Hands an image source to Glide, which loads it and centre-crops it into the ImageView.
 */
package com.ralderex.app.view.banner.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads a banner image, given as a drawable id, Uri, File or url, with Glide.
 */
public class GlideImageLoader {

    public void displayImage(Context context, Object path, ImageView imageView) {
        Glide.with(context).load(path).centerCrop().into(imageView);
    }
}
