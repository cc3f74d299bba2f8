/*
 * Every save ends in write, which compresses at quality 100 into a FileOutputStream and reports
 * whether compress succeeded. saveToGallery picks a free timestamped name under DCIM/Camera,
 * writes the file, then inserts a MediaStore row describing it; the file Uri is returned even when
 * that insert fails. Null or recycled bitmaps are refused before any file is created.
 */
package com.ralderex.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes bitmaps to files. savePicture writes a JPEG to a path the caller chose (temporary files,
 * a path asked for by another app); the save*Result methods write into the camera folder and add
 * the photo to MediaStore so it shows in the gallery. Each returns the file Uri, or null when
 * nothing was written.
 */
public class PictureSaver {

    public static Uri savePicture(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are made first; an existing file at path is overwritten.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return write(bitmap, file, Bitmap.CompressFormat.JPEG) ? Uri.fromFile(file) : null;
    }

    /** A shutter photo as JPEG in the gallery; recycle frees the bitmap once it is written. */
    public static Uri saveShutterJPEGResult(Context context, Bitmap bitmap, boolean recycle) {
        Uri uri = saveToGallery(context, bitmap, Bitmap.CompressFormat.JPEG);
        // Recycling follows the save whether or not it succeeded, so with recycle true the caller
        // must not use the bitmap afterwards.
        if (recycle && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return uri;
    }

    /** An edit result as PNG in the gallery. */
    public static Uri savePNGResult(Context context, Bitmap bitmap) {
        return saveToGallery(context, bitmap, Bitmap.CompressFormat.PNG);
    }

    /** The image behind the Uri saved as a PNG edit result in the gallery. */
    public static Uri savePNGResult(Context context, Uri source) {
        if (source == null) {
            return null;
        }
        // The bitmap loaded here is recycled after saving, so it does not outlive this call; if
        // loading gives null, saveToGallery returns null.
        Bitmap bitmap = BitmapLoader.getLocalBitmap(context, source);
        Uri uri = savePNGResult(context, bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return uri;
    }

    private static Uri saveToGallery(Context context, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        boolean png = format == Bitmap.CompressFormat.PNG;
        String extension = png ? ".png" : ".jpg";
        // Photos go to DCIM/Camera on shared external storage, created when missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long now = System.currentTimeMillis();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now));
        File file = new File(dir, name + extension);
        // Names only have second resolution: a save at 14:03:07 gives IMG_<date>_140307.jpg, and a
        // second one in the same second gets IMG_<date>_140307_1.jpg, counting up until a name is
        // free.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + extension);
        }
        if (!write(bitmap, file, format)) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        // DATE_TAKEN is in milliseconds while DATE_ADDED and DATE_MODIFIED are in seconds, hence
        // the division by 1000.
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
        values.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());
        // Read after writing, so this is the size of the compressed file.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        try {
            // A failed insert is only logged; the file stays on disk and its Uri is still
            // returned.
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.error(e);
        }
        return Uri.fromFile(file);
    }

    private static boolean write(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality, and PNG, being lossless, ignores it; false
            // from compress makes the whole save count as failed.
            boolean written = bitmap.compress(format, 100, out);
            out.flush();
            return written;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        } finally {
            MediaFileUtils.close(out);
        }
    }
}
