/*
 * Resolves a Uri to a file path. A file Uri gives its path directly. A content Uri is queried for
 * its DATA column. Every other scheme, or a failed lookup, gives null.
 */
package com.ralderex.app.matisse.internal.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a file or MediaStore content Uri into a file path; null when there is none.
 */
public final class PathResolver {

    private PathResolver() {
    }

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Schemes other than file and content have no local file, so the provider is never queried
        // for them.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // An empty result, or a cursor that could not be opened, falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // A provider without a data column has no file path.
        } finally {
            // Runs on every exit path, including the early return of the found path, so the cursor
            // is never left open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
