/*
 * Value object for one grid cell. It is made from a media cursor row, an ad placeholder, a copy or
 * a Parcel. Special rows share the type and differ only by a negative id, and only photo rows (id
 * 0 or more) get a content Uri. checked is the one mutable field: it is carried through parcels
 * but left out of equality and of detached copies.
 */
package com.ralderex.app.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * One row of a media grid: a photo, or a special row told apart by its id (capture tile -1, date
 * header -2, ad -3). Rows come from AlbumMediaLoader's cursor, or from a cursor with the same
 * columns; a date header row carries the day in "datetaken" (milliseconds).
 */
public class Item implements Parcelable {

    public static final long ITEM_ID_CAPTURE = -1;
    public static final long ITEM_ID_DATE = -2;
    public static final long ITEM_ID_AD = -3;

    public final long id;
    public final String mimeType;
    public final Uri uri;
    public final String path;
    public final long size;
    public final long dateTaken;
    /**
     * Selection mark for the grid. It is not part of equals or hashCode.
     */
    public boolean checked;

    private Item(long id, String mimeType, String path, long size, long dateTaken) {
        this.id = id;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.dateTaken = dateTaken;
        // Special rows get a null uri. Example: id 42 yields EXTERNAL_CONTENT_URI with 42
        // appended.
        this.uri = id >= 0 ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id) : null;
    }

    public static Item valueOf(Cursor cursor) {
        // Missing or null columns read as 0 or null, so a row carrying only an id, such as
        // AlbumMediaLoader's capture row, reads without error.
        return new Item(getLong(cursor, MediaStore.MediaColumns._ID),
                getString(cursor, MediaStore.MediaColumns.MIME_TYPE),
                getString(cursor, MediaStore.MediaColumns.DATA),
                getLong(cursor, MediaStore.MediaColumns.SIZE),
                getLong(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN));
    }

    public static Item ADItem() {
        // All ad items compare equal to each other, since they share id, date and a null path.
        return new Item(ITEM_ID_AD, null, null, 0, 0);
    }

    /**
     * A detached copy for the collage picker, so its selection does not follow the grid's check
     * marks.
     */
    public static Item detachedCopy(Item item) {
        // checked starts false in the copy, whatever state the original is in.
        return new Item(item.id, item.mimeType, item.path, item.size, item.dateTaken);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) or an SQL NULL reads as 0 instead of failing.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column reads as null.
        return index < 0 ? null : cursor.getString(index);
    }

    public Uri getContentUri() {
        return uri;
    }

    public boolean isCapture() {
        return id == ITEM_ID_CAPTURE;
    }

    public boolean isDate() {
        return id == ITEM_ID_DATE;
    }

    public boolean isAD() {
        return id == ITEM_ID_AD;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        // Identity is id, date taken and path. Mime type, size and checked are ignored.
        return id == other.id && dateTaken == other.dateTaken
                && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        // Uses only id and dateTaken, both of which equals also compares, so equal items always
        // hash alike.
        return Long.valueOf(id).hashCode() * 31 + Long.valueOf(dateTaken).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeLong(dateTaken);
        // Stored as one byte, 1 for checked. CREATOR reads it back last, matching this order.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            Item item = new Item(source.readLong(), source.readString(), source.readString(),
                    source.readLong(), source.readLong());
            item.checked = source.readByte() != 0;
            return item;
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
