/*
 * Wraps one private SharedPreferences file that keeps the rate dialog's counters and flags. Launch
 * and show counts are stored under a key prefix plus the installed version from
 * NetworkUtils.getApkVersion, so an update starts both counts at zero. clearLaunchCountByVer then
 * removes the stale keys. Each increment reads and writes with apply, which returns before the
 * write reaches disk.
 */
package com.ralderex.app.rating;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderex.app.common.utils.NetworkUtils;

import java.util.Map;

/**
 * State of the rate dialog. Launch and show counts are kept per APK version, under keys that end
 * with the version code; the "shown" flag, the agreement flag, the clean count and the last APK
 * version are kept once.
 */
public class RatingPrefs {
    private static final String PREFS_NAME = "rating_prefs";
    /**
     * Prefix only; launchKey appends the version code, so version 12 reads and writes
     * "launch_count_ver_12".
     */
    private static final String KEY_LAUNCH_COUNT = "launch_count_ver_";
    private static final String KEY_SHOW_TIMES = "show_times_ver_";
    private static final String KEY_AGREE_SHOW = "agree_show_dialog";
    private static final String KEY_CLEAN_TIMES = "clean_times";
    private static final String KEY_RATING_SHOWN = "rating_has_shown";
    private static final String KEY_LAST_APK_VER = "last_apk_ver";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String launchKey(Context context) {
        return KEY_LAUNCH_COUNT + NetworkUtils.getApkVersion(context);
    }

    private static String showKey(Context context) {
        return KEY_SHOW_TIMES + NetworkUtils.getApkVersion(context);
    }

    public static int getLaunchCountByVer(Context context) {
        return prefs(context).getInt(launchKey(context), 0);
    }

    /**
     * Read, add one, write. Two calls made at the same moment on different threads can both read
     * the same value and lose one increment.
     */
    public static void updateLaunchCountByVer(Context context) {
        String key = launchKey(context);
        SharedPreferences sp = prefs(context);
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    /**
     * Drops the launch and show counts of every version but the installed one.
     */
    public static void clearLaunchCountByVer(Context context) {
        SharedPreferences sp = prefs(context);
        String launchKey = launchKey(context);
        String showKey = showKey(context);
        SharedPreferences.Editor editor = sp.edit();
        // getAll lists every stored key. Only keys carrying one of the two per-version prefixes
        // are candidates, and the agreement, clean, shown and last-version keys are never touched.
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            String key = entry.getKey();
            // An exact match protects the current version's key. With version 12 installed,
            // "launch_count_ver_11" is removed and "launch_count_ver_12" stays, even though both
            // share the prefix.
            if ((key.startsWith(KEY_LAUNCH_COUNT) && !key.equals(launchKey))
                    || (key.startsWith(KEY_SHOW_TIMES) && !key.equals(showKey))) {
                editor.remove(key);
            }
        }
        // Every removal is committed in one apply, so readers see either the old set of keys or
        // the cleaned one.
        editor.apply();
    }

    public static int getShowTimesByVersion(Context context) {
        return prefs(context).getInt(showKey(context), 0);
    }

    public static void addShowTimesByVersion(Context context) {
        String key = showKey(context);
        SharedPreferences sp = prefs(context);
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    /**
     * False once the user has asked not to be asked again.
     */
    public static boolean getIsAgreeShowDialog(Context context) {
        // Defaults to true, so the dialog is allowed until a negative answer stores false.
        return prefs(context).getBoolean(KEY_AGREE_SHOW, true);
    }

    /**
     * Package-private, so only code in the rating package, such as RateDialogBuilder's negative
     * button, can change the flag.
     */
    static void setIsAgreeShowDialog(Context context, boolean agree) {
        prefs(context).edit().putBoolean(KEY_AGREE_SHOW, agree).apply();
    }

    public static int getCleanTimes(Context context) {
        return prefs(context).getInt(KEY_CLEAN_TIMES, 0);
    }

    public static void setCleanTimes(Context context, int times) {
        prefs(context).edit().putInt(KEY_CLEAN_TIMES, times).apply();
    }

    public static boolean isShownedRating(Context context) {
        return prefs(context).getBoolean(KEY_RATING_SHOWN, false);
    }

    public static void setRatingHasShown(Context context) {
        prefs(context).edit().putBoolean(KEY_RATING_SHOWN, true).apply();
    }

    public static int getLastApkVer(Context context) {
        // 0 means no version has been recorded yet, as on a first install.
        return prefs(context).getInt(KEY_LAST_APK_VER, 0);
    }

    public static void updateLastApkVer(Context context) {
        // Stores the version code of the running APK, so a later comparison against getApkVersion
        // can tell that an update happened.
        prefs(context).edit().putInt(KEY_LAST_APK_VER, NetworkUtils.getApkVersion(context)).apply();
    }
}
