/*
 * Connects a photo grid to MediaStore. onCreate(..) binds the activity's LoaderManager and the
 * callbacks; it must run before any load, because loaderManager is set only there. load(..) or
 * restartLoad(..) then start a MediaCursorLoader, with the album and capture choice packed in a
 * Bundle. Each finished cursor goes to AlbumMediaCallbacks until onDestroy() unhooks them. The
 * mime filter and the capture switch are read from MatisseConfig each time a loader is created, so
 * a config change applies only from the next restart.
 */
package com.ralderex.app.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the photos of one album, newest first, through the activity's LoaderManager. Each row
 * reads with Item.valueOf. Each instance uses its own loader id, so several grids of one activity
 * load side by side.
 */
public class AlbumMediaLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARGS_ALBUM = "args_album";
    private static final String ARGS_ENABLE_CAPTURE = "args_enable_capture";
    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_TAKEN};

    /**
     * Read and incremented under the class lock, so instances built on different threads still get
     * distinct ids.
     */
    private static int nextLoaderId = 0x200;

    private final int loaderId;
    private Context context;
    private LoaderManager loaderManager;
    private AlbumMediaCallbacks callbacks;

    public AlbumMediaLoader() {
        synchronized (AlbumMediaLoader.class) {
            loaderId = nextLoaderId++;
        }
    }

    public void onCreate(FragmentActivity activity, AlbumMediaCallbacks callbacks) {
        // The application context outlives the activity, so the loader keeps no reference to the
        // activity itself.
        this.context = activity.getApplicationContext();
        this.loaderManager = activity.getSupportLoaderManager();
        this.callbacks = callbacks;
    }

    public void load(Album album) {
        // initLoader keeps an existing loader with this id and ignores the new args. A second
        // load(..) with another album therefore delivers the old data; switching albums needs
        // restartLoad(..). Capture is always off on this path.
        loaderManager.initLoader(loaderId, args(album, false), this);
    }

    /**
     * With enableCapture, and capture switched on in MatisseConfig, a capture row (id -1) leads
     * the cursor.
     */
    public void restartLoad(Album album, boolean enableCapture) {
        // Discards the previous loader, so the new album and capture setting take effect.
        loaderManager.restartLoader(loaderId, args(album, enableCapture), this);
    }

    public void onDestroy() {
        if (loaderManager != null) {
            loaderManager.destroyLoader(loaderId);
        }
        callbacks = null;
    }

    private static Bundle args(Album album, boolean enableCapture) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ALBUM, album);
        args.putBoolean(ARGS_ENABLE_CAPTURE, enableCapture);
        return args;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Album album = args.getParcelable(ARGS_ALBUM);
        // Capture appears only when both the caller's flag and the global capture setting are on.
        boolean capture = args.getBoolean(ARGS_ENABLE_CAPTURE) && MatisseConfig.getInstance().capture;
        return new MediaCursorLoader(context, album, capture);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor delivered again (after a restart) is read from its first row once more.
        if (data != null) {
            data.moveToPosition(-1);
        }
        // callbacks is null after onDestroy, so a result that arrives late is dropped.
        if (callbacks != null) {
            callbacks.onAlbumMediaLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (callbacks != null) {
            callbacks.onAlbumMediaReset();
        }
    }

    public interface AlbumMediaCallbacks {
        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }

    private static class MediaCursorLoader extends CursorLoader {

        private final boolean capture;

        MediaCursorLoader(Context context, Album album, boolean capture) {
            super(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            this.capture = capture;
            List<String> args = new ArrayList<>();
            // Rows of zero size are excluded. Each further condition is appended with AND, and its
            // values are pushed to args in the same order as the ? marks. Example: album id 123
            // with JPEG and PNG gives SIZE>0 AND BUCKET_ID=? AND MIME_TYPE IN (?,?), with args
            // 123, image/jpeg, image/png.
            StringBuilder selection = new StringBuilder(MediaStore.MediaColumns.SIZE + ">0");
            // The all album and a null album add no bucket condition, so photos from every bucket
            // match.
            if (album != null && !album.isAll()) {
                selection.append(" AND ").append(MediaStore.Images.ImageColumns.BUCKET_ID).append("=?");
                args.add(album.getId());
            }
            // A null type set leaves mime types unfiltered.
            if (MatisseConfig.getInstance().mimeTypeSet != null) {
                selection.append(" AND ").append(MediaStore.MediaColumns.MIME_TYPE).append(" IN (");
                boolean first = true;
                for (MimeType type : MatisseConfig.getInstance().mimeTypeSet) {
                    selection.append(first ? "?" : ",?");
                    args.add(type.mimeTypeName);
                    first = false;
                }
                selection.append(")");
            }
            // Replaces the null selection and args that were given to super.
            setSelection(selection.toString());
            setSelectionArgs(args.toArray(new String[0]));
        }

        /** Changes of MediaStore don't reload by themselves; the screens reload when they need. */
        @Override
        public void onContentChanged() {
        }

        @Override
        public Cursor loadInBackground() {
            Cursor photos = super.loadInBackground();
            // A failed query gives null. An empty cursor with the same columns replaces it, so
            // callers always receive a cursor.
            if (photos == null) {
                photos = new MatrixCursor(PROJECTION);
            }
            if (!capture) {
                return photos;
            }
            MatrixCursor captureRow = new MatrixCursor(PROJECTION);
            // Id -1 marks the capture tile. The other columns are blank, so Item.valueOf reads
            // them as null or 0.
            captureRow.addRow(new Object[]{Item.ITEM_ID_CAPTURE, null, null, 0, 0});
            // The capture row comes before the newest photo.
            return new MergeCursor(new Cursor[]{captureRow, photos});
        }
    }
}
