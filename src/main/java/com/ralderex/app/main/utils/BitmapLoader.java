/*
 * Decodes a local image from a content or file Uri in two passes. A bounds-only pass reads the
 * size, then a power-of-two subsample factor is picked that keeps the longer side at or under
 * MAX_SIDE, and a second pass decodes the pixels. Each pass opens and closes its own stream
 * through the content resolver. Photo deletion is handed straight to MediaFileUtils.
 */
package com.ralderex.app.main.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.InputStream;

/**
 * Decodes local images (file or content Uris) for the editors.
 */
public class BitmapLoader {
    /** Longest side of a decoded bitmap; larger images are subsampled by powers of two. */
    private static final int MAX_SIDE = 2048;

    /** The decoded image, or null if the Uri cannot be read or holds no image. */
    public static Bitmap getLocalBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is read here and no pixels are allocated, so this pass's return value is
        // ignored.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // A failed read, or a stream that is not an image, leaves the sizes at 0 or below, and the
        // load ends with null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the factor until the longer side fits, using integer division. For 5000x3000 the
        // sides tried are 5000, 2500 and 1250, giving sample 4; a 4097 side stops at 2, because
        // 4097/2 is 2048.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // New options, so the bounds-only flag from the first pass does not carry over.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        // Any failure opening or decoding, such as a missing file, is logged and reported as null,
        // and the stream is closed on every path.
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            MediaFileUtils.close(in);
        }
    }

    /** Deletes the photo's file and gallery entry; true when it is gone. */
    public static boolean deletePhoto(Context context, Item item) {
        return MediaFileUtils.deleteImage(context, item);
    }
}
