/*
 * Value object for one MediaStore bucket. It is built from a row of the album cursor or from a
 * Parcel, and passed between screens as a Parcelable. The all-photos entry is recognised only by
 * its id string, and its name is fixed rather than read from the cursor.
 */
package com.ralderex.app.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * One photo folder (MediaStore bucket) with its newest photo as cover. The album with id "-1"
 * holds every photo.
 */
public class Album implements Parcelable {

    public static final String ALBUM_ID_ALL = "-1";
    public static final String ALBUM_NAME_ALL = "All";
    /**
     * Name of the row-count column, which the album cursor must carry next to the MediaStore
     * columns.
     */
    public static final String COLUMN_COUNT = "count";

    private final String id;
    private final String coverPath;
    private final String displayName;
    private final long count;

    private Album(String id, String coverPath, String displayName, long count) {
        this.id = id;
        // Null becomes an empty string, so getCoverPath() never returns null, including after a
        // Parcel round trip.
        this.coverPath = coverPath == null ? "" : coverPath;
        this.displayName = displayName;
        this.count = count;
    }

    /**
     * Reads a row of AlbumLoader's cursor.
     */
    public static Album valueOf(Cursor cursor) {
        // Columns are looked up by name, so the order of columns in the cursor does not matter.
        return new Album(
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_COUNT)));
    }

    public String getId() {
        return id;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getCount() {
        return count;
    }

    public boolean isAll() {
        return ALBUM_ID_ALL.equals(id);
    }

    public String getDisplayName(Context context) {
        // The all album always shows the fixed name, whatever bucket name its row carries.
        return isAll() ? ALBUM_NAME_ALL : displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in CREATOR: id, cover path, name, count.
        dest.writeString(id);
        dest.writeString(coverPath);
        dest.writeString(displayName);
        dest.writeLong(count);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, which keeps these reads in the same order as
            // writeToParcel.
            return new Album(source.readString(), source.readString(), source.readString(), source.readLong());
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
