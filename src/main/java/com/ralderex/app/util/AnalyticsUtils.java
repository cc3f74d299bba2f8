/*
 * Groups static helpers that share no state. They log events, compute local-day numbers, read
 * assets, and write sticker-name and art-name lists into preference files. They also switch
 * charging mode through the remote service. groupItems builds the date-grouped media cursor: it
 * copies each source row and puts a header row before the first item of each local day.
 */
package com.ralderex.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.utils.FileHelper;
import com.ralderex.app.utils.MediaFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Event logging and the small app-wide helpers that sit beside it.
 */
public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";
    private static final String KEY_FAKE_LOCAL_ARTS = "fake_local_arts";
    /**
     * Milliseconds in one day, as a long so the multiplication cannot overflow int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String logEvent(Context context, String event) {
        return logEvent(context, event, null);
    }

    /** Records the event with its parameters and returns the recorded line. */
    public static String logEvent(Context context, String event, Map<String, String> params) {
        // Parameters are added after a space in the map's own toString form. An event "share" with
        // one entry a=b becomes "share {a=b}" under the usual map format. With no parameters, the
        // line is only the event name.
        String line = params == null || params.isEmpty() ? event : event + " " + params;
        Log.i(TAG, line);
        return line;
    }

    /** True while today is the day of the first launch (stat "first_launch_time"). */
    public static boolean isFirstLaunch(Context context) {
        long first = PreferenceUtils.getLocalStatShared(context).getLong("first_launch_time", 0);
        // A stored 0 means the first launch was never recorded, which also counts as the first
        // day.
        return first == 0 || getTotalDayCount(first) == getTotalDayCount();
    }

    /** Days since the epoch in the local time zone, for today. */
    public static int getTotalDayCount() {
        return getTotalDayCount(System.currentTimeMillis());
    }

    /** Days since the epoch in the local time zone, for the given time. */
    public static int getTotalDayCount(long millis) {
        // Adds the zone offset before dividing, so days roll over at local midnight instead of UTC
        // midnight. With an offset of +8 hours, 20:00 UTC on day 0 becomes 28 hours and falls on
        // day 1.
        return (int) ((millis + TimeZone.getDefault().getOffset(millis)) / DAY_MILLIS);
    }

    public static int getSDKVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    public static String getInAppLanguage(Context context) {
        return LanguageUtils.getInAppLanguage(context);
    }

    /** The app's resources as they read in another locale. */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        // Works on a copy of the configuration, so the context's own resources keep their current
        // locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources();
    }

    /** Text of an asset file, or null if it cannot be read. */
    public static String getConfigJson(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return FileHelper.readText(in);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            // Runs after the return as well as after a failure, so the asset stream is closed in
            // both cases.
            MediaFileUtils.close(in);
        }
    }

    /**
     * Writes the [{id, name}] list of every market sticker in data (the "photo_sort" answer) to
     * "market_sticker_names_<language>", as the asynchronous market fetch does.
     */
    public static void buildStickerNames(Context context, JSONArray data) {
        JSONArray names = new JSONArray();
        try {
            for (int i = 0; i < data.length(); i++) {
                // Walks data[i].data_list.category_list[j].category_data[k]. An entry missing
                // data_list, category_list or category_data is skipped without error.
                JSONObject dataList = data.getJSONObject(i).optJSONObject("data_list");
                JSONArray categories = dataList == null ? null : dataList.optJSONArray("category_list");
                if (categories == null) {
                    continue;
                }
                for (int j = 0; j < categories.length(); j++) {
                    JSONArray items = categories.getJSONObject(j).optJSONArray("category_data");
                    if (items == null) {
                        continue;
                    }
                    for (int k = 0; k < items.length(); k++) {
                        JSONObject item = items.getJSONObject(k);
                        JSONObject name = new JSONObject();
                        // getInt and getString throw when sid or name is missing. One broken
                        // sticker makes the catch below return without writing, so the names
                        // stored before are kept.
                        name.put("id", item.getInt("sid"));
                        name.put("name", item.getString("name"));
                        names.put(name);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            return;
        }
        // One key per in-app language, so switching language does not overwrite another language's
        // list.
        PreferenceUtils.getLocalStickerDataShared(context).edit()
                .putString("market_sticker_names_" + getInAppLanguage(context), names.toString()).apply();
    }

    /** Turns the charging lock screen on or off in the service. */
    public static void updateBoostCharging(Context context, IMagicPhotoService service, boolean enable) {
        // With no bound service there is nothing to switch, so the call is silently dropped.
        if (service == null) {
            return;
        }
        try {
            // A cross-process call. If the service process has died it throws RemoteException,
            // which is only logged.
            service.setChargingSwitcher(enable);
        } catch (RemoteException e) {
            Logger.error(e);
        }
    }

    public static boolean checkEmailFormat(String email) {
        // Spaces at the ends are ignored when matching, but an empty or null string is always
        // rejected.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Main-function ids (FunctionAdapter.FunctionType) in home order, ";"-separated. The art
     * function (id 2) needs Android 5.0, so it is left out below that.
     */
    public static String getFunctionOrder(Context context, LocalServerConfig config) {
        return getSDKVersionNumber() >= Build.VERSION_CODES.LOLLIPOP ? "1;2;3;4;5;6;7;8" : "1;3;4;5;6;7;8";
    }

    /** Names of the art styles marked as available locally. */
    public static List<String> getFakeLocalArts(Context context) {
        String stored = PreferenceUtils.getLocalStatShared(context).getString(KEY_FAKE_LOCAL_ARTS, "");
        List<String> names = new ArrayList<>();
        if (!TextUtils.isEmpty(stored)) {
            // Names are stored joined with ";", so splitting gives them back in the order they
            // were written. An empty stored value gives an empty list instead of one empty name.
            names.addAll(Arrays.asList(stored.split(";")));
        }
        return names;
    }

    public static void writeFakeLocalArt(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        List<String> names = getFakeLocalArts(context);
        // A name already present is not written again, so the stored list never holds duplicates.
        if (!names.contains(name)) {
            names.add(name);
            PreferenceUtils.getLocalStatShared(context).edit()
                    .putString(KEY_FAKE_LOCAL_ARTS, TextUtils.join(";", names)).apply();
        }
    }

    /** Decodes the stream into a drawable, null if it holds no image. */
    public static Drawable InputStream2Drawable(InputStream in) {
        // The stream is neither reset nor closed; the caller keeps ownership of it.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        return bitmap == null ? null : new BitmapDrawable(MagicPhotoApplication.getInstance().getResources(), bitmap);
    }

    /**
     * Copies a media cursor (sorted newest first) and puts a date header row before the first
     * item of each day. A header row has _id Item.ITEM_ID_DATE and the item's time in datetaken
     * (milliseconds; the column is added if the source lacks it); its other columns are empty.
     * Rows without a date, such as the capture tile, are copied without a header. The source
     * cursor is closed only when closeSource is true (loader cursors must stay open).
     */
    public static MatrixCursor groupItems(Cursor cursor, boolean closeSource) {
        // A null or closed cursor gives null, not an empty result, so callers must check for it.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        String[] sourceColumns = cursor.getColumnNames();
        int takenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        String[] columns = sourceColumns;
        int headerTimeIndex = takenIndex;
        // Without a date-taken column, one extra column is appended only to carry header times.
        // Data rows leave it null.
        if (takenIndex < 0) {
            columns = Arrays.copyOf(sourceColumns, sourceColumns.length + 1);
            headerTimeIndex = sourceColumns.length;
            columns[headerTimeIndex] = MediaStore.Images.ImageColumns.DATE_TAKEN;
        }
        int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int modifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int addedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);

        MatrixCursor result = new MatrixCursor(columns);
        // Starts below any real day number, so the first dated row always gets a header.
        int lastDay = Integer.MIN_VALUE;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long time = 0;
            if (takenIndex >= 0 && !cursor.isNull(takenIndex)) {
                time = cursor.getLong(takenIndex);
            }
            // date-taken is already in milliseconds. date-modified and date-added are in seconds,
            // so they are multiplied by 1000 and every row time is compared in the same unit.
            if (time <= 0 && modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) {
                time = cursor.getLong(modifiedIndex) * 1000L;
            }
            if (time <= 0 && addedIndex >= 0 && !cursor.isNull(addedIndex)) {
                time = cursor.getLong(addedIndex) * 1000L;
            }
            // Because the source is sorted newest first, a change of local day marks a new group.
            // Three items taken the same afternoon give one header followed by three rows. A row
            // with no usable time gets no header and does not reset lastDay.
            if (time > 0 && getTotalDayCount(time) != lastDay) {
                lastDay = getTotalDayCount(time);
                Object[] header = new Object[columns.length];
                if (idIndex >= 0) {
                    header[idIndex] = Item.ITEM_ID_DATE;
                }
                // The header carries the time of the first item of its day, in milliseconds,
                // whichever column that time came from.
                header[headerTimeIndex] = time;
                result.addRow(header);
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < sourceColumns.length; i++) {
                // Copies each value by its stored type, so integers stay long and blobs stay byte
                // arrays in the MatrixCursor instead of all becoming strings.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        row[i] = null;
                        break;
                    default:
                        row[i] = cursor.getString(i);
                }
            }
            result.addRow(row);
        }
        // Rewinds the source so that a caller reading it again starts from the first row.
        cursor.moveToPosition(-1);
        if (closeSource) {
            cursor.close();
        }
        return result;
    }
}
