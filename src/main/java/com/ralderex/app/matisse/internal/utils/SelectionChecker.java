/*
 * Checks whether picker items may be selected and sizes images for display. assertAddSelection
 * requires the item's file to exist on disk. It then runs every ImageFilter of the shared
 * MatisseConfig in order and optionally shows a toast when the item is refused. getBitmapSize
 * reads only an image's bounds and scales them to fit the screen.
 */
package com.ralderex.app.matisse.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.ralderex.app.R;
import com.ralderex.app.matisse.filter.ImageFilter;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.io.File;
import java.io.InputStream;

/**
 * Decides whether a grid item may be picked: its file must exist and every filter of the shared
 * MatisseConfig must accept it.
 */
public final class SelectionChecker {

    private SelectionChecker() {
    }

    /**
     * Tells the user with a toast when the item is refused.
     */
    public static boolean assertAddSelection(Context context, Item item) {
        return assertAddSelection(context, item, false);
    }

    /**
     * With quiet set, a refusal is only returned, as when a whole selection is checked in a loop.
     */
    public static boolean assertAddSelection(Context context, Item item, boolean quiet) {
        // The cheap checks come first. An item without a path, or whose file has since been
        // deleted, is refused before any filter runs.
        boolean acceptable = item != null && item.path != null && new File(item.path).exists();
        if (acceptable) {
            for (ImageFilter filter : MatisseConfig.getInstance().filters) {
                // The first filter that refuses ends the loop, so filters after it are never asked
                // about that item.
                if (!filter.accept(item)) {
                    acceptable = false;
                    break;
                }
            }
        }
        // A null context suppresses the toast even when quiet is false, so the check can still run
        // without a UI.
        if (!acceptable && !quiet && context != null) {
            Toast.makeText(context, R.string.the_picture_does_not_exist_or_is_damaged, Toast.LENGTH_SHORT).show();
        }
        return acceptable;
    }

    /**
     * The image size scaled to fit the screen with its aspect ratio kept; the screen width square
     * when the image bounds cannot be read.
     */
    public static Point getBitmapSize(Uri uri, Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read; no pixels are decoded, so options.outWidth and outHeight carry
        // the size without allocating a bitmap.
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            // Forces the fallback branch below when the stream cannot be opened or read.
            options.outWidth = 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Point(metrics.widthPixels, metrics.widthPixels);
        }
        // The smaller ratio makes the image fit both screen edges, and it may also enlarge small
        // images. For a 1080x1920 screen, a 4000x3000 image gets scale 0.27 and a size of
        // 1080x810. A 500x500 image gets scale 2.16 and a size of 1080x1080.
        float scale = Math.min((float) metrics.widthPixels / options.outWidth,
                (float) metrics.heightPixels / options.outHeight);
        // Each side is kept at least 1 pixel, so a very thin image never rounds down to a zero
        // size.
        return new Point(Math.max(1, Math.round(options.outWidth * scale)),
                Math.max(1, Math.round(options.outHeight * scale)));
    }
}
