// Stand-in for the device's MediaStore provider (authority "media"): image rows scanned from external storage, inserts, deletes.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves content://media/external/images/media (and .../video/media, which only holds inserted
 * rows). Before each query the image files under external storage are scanned as the device's
 * media scanner would: new files get a row, rows whose file is gone are dropped. Hidden folders,
 * folders holding ".nomedia" and the apps' "Android" folder are skipped. Deleting a row deletes
 * its file. Register in a test with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)}.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    private static final String TABLE = "files";
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>();

    static {
        // Only still images with these extensions are picked up by scan, so video rows exist only
        // when inserted, unlike the device's media scanner, which also indexes video files.
        for (String ext : new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp"}) {
            IMAGE_EXTENSIONS.add(ext);
        }
    }

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Only these four paths on the external volume are matched; the device's MediaStore also
        // serves audio, files and other volumes, which here match nothing, so query returns null
        // and delete and update return 0.
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO_ID);
        // The table lives in an in-memory database, so every row is lost when the provider is
        // created again, unlike the device's MediaStore, which keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER, bucket_id INTEGER, bucket_display_name TEXT, media_type INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        scan();
        List<String> args = new ArrayList<>();
        String where = where(uri, match, selection, selectionArgs, args);
        Cursor cursor = db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        if ((match != IMAGES && match != VIDEO) || values == null || values.getAsString(MediaStore.MediaColumns.DATA) == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        fillFromFile(row, file, match == IMAGES ? TYPE_IMAGE : TYPE_VIDEO);
        long id = idOf(file.getAbsolutePath());
        if (id >= 0) {
            db.update(TABLE, row, "_id=?", new String[]{String.valueOf(id)});
        } else {
            id = db.insert(TABLE, null, row);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(match == IMAGES ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, match, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        } finally {
            cursor.close();
        }
        int count = db.delete(TABLE, where, whereArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        int count = db.update(TABLE, values, where(uri, match, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public synchronized String getType(Uri uri) {
        int match = matcher.match(uri);
        if (match == IMAGES) {
            return "vnd.android.cursor.dir/image";
        } else if (match == VIDEO) {
            return "vnd.android.cursor.dir/video";
        }
        String path = pathOf(uri);
        return path == null ? null : mimeOf(new File(path));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path;
        synchronized (this) {
            path = pathOf(uri);
        }
        if (path == null) {
            throw new FileNotFoundException("No media row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private String pathOf(Uri uri) {
        int match = matcher.match(uri);
        if (match != IMAGE_ID && match != VIDEO_ID) {
            return null;
        }
        Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, "_id=? AND media_type=?",
                new String[]{uri.getLastPathSegment(), String.valueOf(match == IMAGE_ID ? TYPE_IMAGE : TYPE_VIDEO)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The table's rows of the Uri's media type (and id), within the caller's selection. */
    private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("media_type=?");
        args.add(String.valueOf(match == IMAGES || match == IMAGE_ID ? TYPE_IMAGE : TYPE_VIDEO));
        if (match == IMAGE_ID || match == VIDEO_ID) {
            where.append(" AND _id=?");
            args.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(selection)) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        return where.toString();
    }

    private long idOf(String path) {
        Cursor cursor = db.query(TABLE, new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Adds rows for new image files on external storage and drops rows whose file is gone. */
    private void scan() {
        List<File> found = new ArrayList<>();
        // One folder on a device; the public folders may lie elsewhere (as under Robolectric).
        Set<File> roots = new HashSet<>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile());
        for (File root : roots) {
            File[] top = root == null ? null : root.listFiles();
            for (int i = 0; top != null && i < top.length; i++) {
                if (!"Android".equals(top[i].getName())) {
                    collect(top[i], found);
                }
            }
        }
        Set<String> onDisk = new HashSet<>();
        for (File file : found) {
            onDisk.add(file.getAbsolutePath());
            if (idOf(file.getAbsolutePath()) < 0) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
                fillFromFile(row, file, TYPE_IMAGE);
                db.insert(TABLE, null, row);
            }
        }
        Cursor cursor = db.query(TABLE, new String[]{"_id", MediaStore.MediaColumns.DATA}, null, null, null, null, null);
        List<String> gone = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path == null || (!onDisk.contains(path) && !new File(path).exists())) {
                    gone.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        for (String id : gone) {
            db.delete(TABLE, "_id=?", new String[]{id});
        }
    }

    private static void collect(File file, List<File> found) {
        if (file.getName().startsWith(".")) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null || new File(file, ".nomedia").exists()) {
                return;
            }
            for (File child : children) {
                collect(child, found);
            }
        } else if (IMAGE_EXTENSIONS.contains(extensionOf(file)) && file.length() > 0) {
            found.add(file);
        }
    }

    /** The columns the device derives from the file itself, where the values don't give them. */
    private static void fillFromFile(ContentValues row, File file, int mediaType) {
        // Width, height and orientation are never derived here, so they stay null unless the
        // caller's values give them; the device's scanner reads them from the image file.
        File parent = file.getAbsoluteFile().getParentFile();
        long modified = file.lastModified() / 1000;
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        putIfAbsent(row, MediaStore.MediaColumns.MIME_TYPE, mimeOf(file));
        putIfAbsent(row, MediaStore.MediaColumns.SIZE, file.length());
        putIfAbsent(row, MediaStore.MediaColumns.DATE_ADDED, modified);
        putIfAbsent(row, MediaStore.MediaColumns.DATE_MODIFIED, modified);
        if (parent != null) {
            putIfAbsent(row, MediaStore.Images.ImageColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            putIfAbsent(row, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        }
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (!row.containsKey(key) && value != null) {
            if (value instanceof Number) {
                row.put(key, ((Number) value).longValue());
            } else {
                row.put(key, value.toString());
            }
        }
    }

    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeOf(File file) {
        String ext = extensionOf(file);
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return "image/jpeg";
        } else if ("bmp".equals(ext)) {
            return "image/x-ms-bmp";
        }
        return "image/" + ext;
    }
}
