/*
 * Loads the device's image folders for the picker and hands them to an AlbumCallback as one
 * cursor. The caller calls onCreate first, then loadAlbums or restartLoadAlbums, and finally
 * onDestroy. The LoaderManager creates an AlbumCursorLoader off the main thread. That loader
 * queries every image matching the shared MatisseConfig MIME set, newest first. It folds the rows
 * into one summary row per bucket and puts an "all" row first. The finished cursor comes back
 * through onLoadFinished, or a reset through onLoaderReset, to whatever callback is still set.
 */
package com.ralderex.app.matisse.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the photo folders of the device through the activity's LoaderManager. The cursor holds
 * one row per folder, newest cover first, behind a leading "all photos" row with id "-1"; each
 * row reads with Album.valueOf.
 */
public class AlbumLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shared counter that gives each instance its own loader id, so two AlbumLoaders in the same
     * activity never reuse each other's loader. The first instance gets 0x100, the next 0x101, and
     * so on.
     */
    private static int nextLoaderId = 0x100;

    private final int loaderId;
    private Context context;
    private LoaderManager loaderManager;
    private AlbumCallback callback;

    /**
     * Takes the id under the class lock so that instances built on different threads never draw
     * the same number.
     */
    public AlbumLoader() {
        synchronized (AlbumLoader.class) {
            loaderId = nextLoaderId++;
        }
    }

    /**
     * Must run before loadAlbums, restartLoadAlbums or onCreateLoader, because those use
     * loaderManager and context, which stay null until this runs. Keeping the application context
     * means the background loader does not hold on to the activity.
     */
    public void onCreate(FragmentActivity activity, AlbumCallback callback) {
        this.context = activity.getApplicationContext();
        this.loaderManager = activity.getSupportLoaderManager();
        this.callback = callback;
    }

    public void loadAlbums() {
        // initLoader reuses a loader that already exists with this id and redelivers its last
        // cursor, so calling this again after a configuration change does not query again.
        loaderManager.initLoader(loaderId, null, this);
    }

    public void restartLoadAlbums() {
        // restartLoader throws away the current result and queries the store afresh, for example
        // after new photos appear.
        loaderManager.restartLoader(loaderId, null, this);
    }

    /**
     * Clearing the callback means a result that arrives late reaches nobody. The null check allows
     * this to run even if onCreate never did.
     */
    public void onDestroy() {
        if (loaderManager != null) {
            loaderManager.destroyLoader(loaderId);
        }
        callback = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AlbumCursorLoader(context);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor delivered again (after a restart) is read from its first row once more.
        if (data != null) {
            data.moveToPosition(-1);
        }
        if (callback != null) {
            callback.onAlbumLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (callback != null) {
            callback.onAlbumReset();
        }
    }

    public interface AlbumCallback {
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }

    /**
     * Runs the image query through CursorLoader and then replaces the raw rows with a four-column
     * summary cursor in COLUMNS order: bucket id, bucket name, cover path, count.
     */
    private static class AlbumCursorLoader extends CursorLoader {

        private static final String[] COLUMNS = {
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                Album.COLUMN_COUNT};

        AlbumCursorLoader(Context context) {
            // The projection fixes the column order used in loadInBackground: 0 is bucket id, 1 is
            // bucket name, 2 is file path. Sorting by date taken descending makes the first row of
            // each bucket its newest photo.
            super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.BUCKET_ID,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                            MediaStore.MediaColumns.DATA},
                    null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            List<String> args = new ArrayList<>();
            // Builds the WHERE clause with one placeholder per MIME type. With two types the
            // clause reads "SIZE>0 AND MIME_TYPE IN (?,?)" and args holds the two type names in
            // the same order. Without a MIME set, only empty files are excluded.
            StringBuilder selection = new StringBuilder(MediaStore.MediaColumns.SIZE + ">0");
            if (MatisseConfig.getInstance().mimeTypeSet != null) {
                selection.append(" AND ").append(MediaStore.MediaColumns.MIME_TYPE).append(" IN (");
                for (MimeType type : MatisseConfig.getInstance().mimeTypeSet) {
                    selection.append(args.isEmpty() ? "?" : ",?");
                    args.add(type.mimeTypeName);
                }
                selection.append(")");
            }
            // Set after super so that the base loader's query picks up this selection instead of
            // the null passed to the constructor.
            setSelection(selection.toString());
            setSelectionArgs(args.toArray(new String[0]));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs the CursorLoader query on the loader's background thread. The raw cursor is
            // only read here and is closed before the summary is returned.
            Cursor photos = super.loadInBackground();
            // Folders in the order of their newest photo: {cover path, name, count}.
            Map<String, Object[]> folders = new LinkedHashMap<>();
            String allCover = null;
            int total = 0;
            if (photos != null) {
                while (photos.moveToNext()) {
                    String bucketId = photos.getString(0);
                    String path = photos.getString(2);
                    // The first row seen for a bucket is its newest, so that row's path becomes
                    // the cover. Every later row of the same bucket only adds one to the count.
                    Object[] folder = folders.get(bucketId);
                    if (folder == null) {
                        // The LinkedHashMap keeps insertion order, so folders come out ordered by
                        // their newest photo.
                        folders.put(bucketId, new Object[]{path, photos.getString(1), 1L});
                    } else {
                        folder[2] = (Long) folder[2] + 1;
                    }
                    // The first row overall is the newest image on the device, so it becomes the
                    // cover of the "all" row.
                    if (allCover == null) {
                        allCover = path;
                    }
                    total++;
                }
                photos.close();
            }
            MatrixCursor albums = new MatrixCursor(COLUMNS);
            // The "all" row always comes first, even with no images at all; then it has an empty
            // cover path and a count of 0.
            albums.addRow(new Object[]{Album.ALBUM_ID_ALL, Album.ALBUM_NAME_ALL, allCover == null ? "" : allCover, total});
            for (Map.Entry<String, Object[]> folder : folders.entrySet()) {
                Object[] value = folder.getValue();
                albums.addRow(new Object[]{folder.getKey(), value[1], value[0], value[2]});
            }
            return albums;
        }
    }
}
