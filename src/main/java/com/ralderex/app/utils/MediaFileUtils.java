/*
 * Covers three jobs: naming and creating the app's private data folders, writing text files, and
 * keeping files and MediaStore rows in step. Folder getters create their folder under
 * Context.getFilesDir on first use and return its absolute path. Uri helpers resolve content Uris
 * to files through PathResolver, and deleteImage and scanMediaFile remove files and the matching
 * MediaStore rows. Errors are logged and reported through return values.
 */
package com.ralderex.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.utils.PathResolver;
import com.ralderex.app.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths of the app's data folders and operations on media files.
 */
public class MediaFileUtils {

    /**
     * Accepts null and logs and swallows its own failure, so it can sit in finally blocks without
     * hiding an earlier exception.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /** Folder of downloaded market stickers (one "sticker_id<N>" folder per sticker set). */
    public static String getFilesDirForSticker(Context context) {
        return getFilesDir(context, "sticker");
    }

    /** Folder of downloaded camera scenes (one "scene_id<N>" folder per scene). */
    public static String getFilesDirForScene(Context context) {
        return getFilesDir(context, "scene");
    }

    /** Folder of the filter description JSON files, one file per filter type code. */
    public static String getFilesDirForFilterDescription(Context context) {
        return getFilesDir(context, "filter_desc");
    }

    public static String getDescFileByTypeCode(Context context, String typeCode) {
        // The type code is the file name itself: code "7" maps to <filesDir>/filter_desc/7.
        return getFilesDirForFilterDescription(context) + File.separator + typeCode;
    }

    private static String getFilesDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // Created with any missing parents on first use; later calls only build the path.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Writes content as UTF-8 to dir/fileName, replacing the file. */
    public static boolean writeTxtFile(String content, String dir, String fileName) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Writer writer = null;
        try {
            // FileOutputStream truncates an existing file, so old content is replaced, not
            // appended to.
            writer = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName)), "UTF-8");
            writer.write(content);
            // The flush pushes the encoder's buffered output into the file before true is
            // returned; the close in finally releases the handle even when the write throws.
            writer.flush();
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        } finally {
            close(writer);
        }
    }

    /** Path of a top-level folder of the shared external storage. */
    public static String getExternalStoragePublicDirectoryPath(String name) {
        // Only the path is built; the folder is not created here.
        return Environment.getExternalStoragePublicDirectory(name).getAbsolutePath();
    }

    public static File getFileByUri(Context context, Uri uri) {
        // Gives null when PathResolver finds no file path for the Uri.
        String path = PathResolver.getPath(context, uri);
        return path == null ? null : new File(path);
    }

    /** The file Uri of a media content Uri; a file Uri is returned as it is, null if unknown. */
    public static Uri contentUri2FileUri(Context context, Uri uri) {
        // Null passes through unchanged, and file Uris need no lookup.
        if (uri == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        File file = getFileByUri(context, uri);
        return file == null ? null : Uri.fromFile(file);
    }

    /** Deletes the item's file and its MediaStore row. True if the photo is gone afterwards. */
    public static boolean deleteImage(Context context, Item item) {
        // The item's own path comes first; the content Uri is resolved to a file only when there
        // is no path.
        File file = item.path != null ? new File(item.path) : null;
        if (file == null && item.getContentUri() != null) {
            file = getFileByUri(context, item.getContentUri());
        }
        // Counts as deleted when no file could be found, the file is already gone, or File.delete
        // succeeds; a failed delete leaves the MediaStore row in place.
        boolean deleted = file == null || !file.exists() || file.delete();
        // Only content Uris name a provider row; a file Uri has nothing to delete there.
        if (deleted && item.getContentUri() != null
                && ContentResolver.SCHEME_CONTENT.equals(item.getContentUri().getScheme())) {
            try {
                // A provider error is logged and does not change the result, which reflects the
                // file alone.
                context.getContentResolver().delete(item.getContentUri(), null, null);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return deleted;
    }

    /**
     * Brings MediaStore in line with the disk after files were moved away: rows of images and
     * videos whose file no longer exists are removed.
     */
    public static void scanMediaFile(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri[] tables = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (Uri table : tables) {
            List<Long> stale = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Only _ID and DATA are read, so column 0 is the id and column 1 the file path in
                // the loop below.
                cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // Rows without a path are kept, since there is nothing on disk to check them
                    // against.
                    if (path != null && !new File(path).exists()) {
                        stale.add(cursor.getLong(0));
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // Stale ids are gathered first and deleted only after the cursor is closed, so
                // rows are not removed while the query is still being read.
                close(cursor);
            }
            for (Long id : stale) {
                try {
                    // Each row is deleted on its own, so one failure does not stop the others.
                    resolver.delete(table, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)});
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
    }
}
