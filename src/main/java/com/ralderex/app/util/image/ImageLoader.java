/*
 * Each load method hands a source (URL, resource id, asset path, file or Uri) to Glide bound to
 * the given context, which loads it asynchronously into the view; loadCircleImage adds
 * CircleTransform on the way. getPictureRotateAngle stands apart: it reads a file's EXIF
 * orientation synchronously on the calling thread.
 */
package com.ralderex.app.util.image;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralderex.app.util.Logger;
import com.ralderex.app.util.transform.CircleTransform;

import java.io.File;

/**
 * Loads images into views with Glide.
 */
public class ImageLoader {

    public static void loadImage(Context context, String url, ImageView view) {
        Glide.with(context).load(url).into(view);
    }

    public static void loadLocalImage(Context context, int resId, ImageView view) {
        Glide.with(context).load(resId).into(view);
    }

    /** path is relative to the APK's assets folder. */
    public static void loadAssetsImage(Context context, String path, ImageView view) {
        Glide.with(context).load(Uri.parse("file:///android_asset/" + path)).into(view);
    }

    public static void loadLocalFileImage(Context context, String path, ImageView view) {
        // The path is taken as a file system path, not a Uri string.
        Glide.with(context).load(new File(path)).into(view);
    }

    public static void loadCircleImage(Context context, Uri uri, ImageView view) {
        Glide.with(context).load(uri).transform(new CircleTransform(context)).into(view);
    }

    /** Clockwise rotation in degrees that the photo's EXIF orientation asks for; 0 if none. */
    public static int getPictureRotateAngle(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL and gives 0; mirrored and transposed
            // orientations also fall to default and give 0.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // An unreadable file or bad path is logged and treated as no rotation.
            Logger.error(e);
            return 0;
        }
    }
}
