/*
 * Static helpers for screens and app data: dp-to-pixel conversion and display sizes, the stored
 * server configuration, the main screen's function order, an MD5 of content behind a Uri, time and
 * date formatting, installed-package checks and drawable lookup by name. They keep no state; each
 * call reads from the Context, preferences or resources it is given. Failures are logged through
 * Logger and turned into a fallback value (defaults, null, 0 or false) instead of being thrown.
 */
package com.ralderex.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ralderex.app.GsonProvider;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.main.model.adapter.FunctionAdapter.FunctionType;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DisplayUtils {

    /**
     * Rounds to the nearest pixel by adding 0.5 before the cast truncates: 10 dp at density 1.5
     * gives 15.5, cast to 15; 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static DisplayMetrics getScreenPix(Activity activity) {
        // A fresh DisplayMetrics is filled from the activity window's default display on every
        // call.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * The server configuration that MagicPhotoApplication stores as JSON under the stat
     * preference "server_configurations". Never null: without a stored (or readable) value the
     * defaults of LocalServerConfig are returned.
     */
    public static LocalServerConfig getLocalServerConfiguration(Context context) {
        // An absent key yields the empty string, so a missing value and an empty value both fall
        // through to the defaults.
        String json = PreferenceUtils.getLocalStatShared(context).getString("server_configurations", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                // Gson returns null for JSON that is the literal null, and throws on malformed
                // text; both end in a new default LocalServerConfig.
                LocalServerConfig config = GsonProvider.getInstance().getGson().fromJson(json, LocalServerConfig.class);
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return new LocalServerConfig();
    }

    /**
     * Parses an order string of function ids (FunctionType.getId()) split by separator, e.g.
     * "4;2;6". Unknown ids and repeats are skipped; the result keeps the string's order.
     */
    public static List<FunctionType> transString2MainFunction(String order, String separator) {
        List<FunctionType> result = new ArrayList<>();
        if (TextUtils.isEmpty(order)) {
            return result;
        }
        // Pattern.quote makes the separator match literally, so "." or "|" split as plain
        // characters, not regex syntax; a blank or non-numeric part fails parseInt and is skipped.
        for (String part : order.split(Pattern.quote(separator))) {
            int id;
            try {
                id = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Each id is compared with every FunctionType: with "4;2;4;x", the result holds the
            // type with id 4, then the one with id 2, and the repeated 4 and the "x" add nothing.
            for (FunctionType type : FunctionType.values()) {
                if (type.getId() == id && !result.contains(type)) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /** MD5 of the content behind the Uri as lower-case hex, or null if it cannot be read. */
    public static String getFileMD5(Context context, Uri uri) {
        // The stream is opened inside try, so a failing open is logged and returns null, and
        // finally closes whatever was opened.
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A provider can hand back no stream; that case returns null like a read failure.
            if (in == null) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff keeps each byte unsigned and %02x pads it to two digits, so a
                // 16-byte digest always gives 32 characters: 0x0a becomes "0a", -1 becomes "ff".
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } finally {
            MediaFileUtils.close(in);
        }
    }

    /** Splits a duration in milliseconds into {hours, minutes}. */
    public static long[] getHoursAndMinutesByTime(long millis) {
        // Negative durations are clamped to zero and leftover seconds are dropped: 3,725,000 ms is
        // 62 minutes, returned as {1, 2}.
        long minutes = Math.max(0, millis) / 60000L;
        return new long[]{minutes / 60, minutes % 60};
    }

    public static String getTimeString(long millis, String pattern) {
        // A new SimpleDateFormat per call, since that class is not thread-safe; the default locale
        // and time zone apply.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** The day of week in the app's current locale. */
    public static String getWeekString(long millis, String pattern, MagicPhotoApplication app) {
        // Configuration.locale can be null, hence the device default as fallback; the locale
        // decides the language of day names in patterns such as "EEEE".
        Locale locale = app.getResources().getConfiguration().locale;
        return new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks only for basic package info; the call is used just to see whether
            // NameNotFoundException is thrown.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String upperCaseFirstChar(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first char is upper-cased, by the default locale's rules: "photo" becomes
        // "Photo" and the rest stays as it is.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** Id of the app drawable with that name, 0 if there is none. */
    public static int getDrawableIdWithName(Context context, String name) {
        // The name is looked up at runtime in this app's package, as the bare resource name
        // without extension.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The AdMob unit id for an ad location; the built-in id is used, nothing overrides it. */
    public static String getAdmobAdId(MagicPhotoApplication app, String location, String defaultId) {
        return defaultId;
    }
}
