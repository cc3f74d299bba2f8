/*
 * Gives each preference file one accessor, each opened in private mode, and keeps typed getters
 * and savers for the setting keys. Savers use apply, which updates the in-memory values at once
 * and writes to disk later. InterstitialCounter builds a per-day counter on any of these files,
 * and its remote variant keeps the same count through IMagicPhotoService; both use today for the
 * day number.
 */
package com.ralderex.app.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.RemoteException;

import com.ralderex.app.IMagicPhotoService;

import java.util.TimeZone;

/**
 * The app's preference files: setting (user choices), stat (timestamps, versions, server data),
 * var (one-off flags and counters), sticker data (cached market catalog) and scene (scene
 * materials).
 */
public class PreferenceUtils {

    public static SharedPreferences getLocalSettingShared(Context context) {
        return context.getSharedPreferences("local_setting", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLocalStatShared(Context context) {
        return context.getSharedPreferences("local_stat", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLocalVarShared(Context context) {
        return context.getSharedPreferences("local_var", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLocalStickerDataShared(Context context) {
        return context.getSharedPreferences("local_sticker_data", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLocalSceneShared(Context context) {
        return context.getSharedPreferences("local_scene", Context.MODE_PRIVATE);
    }

    public static int getLastCameraFacingId(Context context) {
        // Defaults to the back camera until a facing has been saved.
        return getLocalSettingShared(context).getInt("last_camera_facing_id", Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static void saveLastCameraFacingId(Context context, int facingId) {
        getLocalSettingShared(context).edit().putInt("last_camera_facing_id", facingId).apply();
    }

    public static boolean getUsedCameraBeauty(Context context) {
        return getLocalSettingShared(context).getBoolean("used_camera_beauty", false);
    }

    public static void saveUsedCameraBeauty(Context context, boolean used) {
        getLocalSettingShared(context).edit().putBoolean("used_camera_beauty", used).apply();
    }

    public static boolean getLastIsBeauty(Context context) {
        return getLocalSettingShared(context).getBoolean("last_is_beauty", false);
    }

    public static void saveLastIsBeauty(Context context, boolean beauty) {
        getLocalSettingShared(context).edit().putBoolean("last_is_beauty", beauty).apply();
    }

    /**
     * True only on the first call ever.
     */
    public static boolean getIsFirstCamera(Context context) {
        SharedPreferences prefs = getLocalVarShared(context);
        boolean first = prefs.getBoolean("is_first_camera", true);
        // Reading clears the flag, so callers must keep the result if they need it more than once.
        if (first) {
            prefs.edit().putBoolean("is_first_camera", false).apply();
        }
        return first;
    }

    private static int today() {
        long now = System.currentTimeMillis();
        // Days since the epoch in local time: the zone offset, daylight saving included, is added
        // before dividing. At 82,800,000 ms in a zone two hours ahead, 90,000,000 / 86,400,000
        // gives day 1 where plain UTC would give day 0, so the day turns at local midnight.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / (24L * 60 * 60 * 1000));
    }

    /**
     * Counts uses per day under key, with key + "day" holding the day the count belongs to. A
     * new day starts again from 0.
     */
    public static class InterstitialCounter {
        private final SharedPreferences prefs;
        private final String key;
        private final int limit;

        public InterstitialCounter(SharedPreferences prefs, String key, int limit) {
            this.prefs = prefs;
            this.key = key;
            this.limit = limit;
        }

        /**
         * A stored day other than today, or none at all (-1), means the stored count is stale and
         * counts as 0.
         */
        private int count() {
            return prefs.getInt(key + "day", -1) == today() ? prefs.getInt(key, 0) : 0;
        }

        public boolean isAvailable2Call() {
            // With limit 3, counts 0, 1 and 2 allow a call, and the third increase blocks further
            // calls until the day changes.
            return count() < limit;
        }

        public void increase() {
            // Writes today's day together with the new count, which restarts the count at 1 on the
            // first use of a new day.
            prefs.edit().putInt(key + "day", today()).putInt(key, count() + 1).apply();
        }

        /**
         * The same daily count kept in the service's preferences. Counts one more use and returns
         * true while today's count is below limit.
         */
        public static boolean updateRemote(IMagicPhotoService service, String key, int limit) {
            try {
                int day = today();
                int count = service.getIntShared(key + "day", -1) == day ? service.getIntShared(key, 0) : 0;
                // At the limit nothing is written, so a refused call does not raise the count.
                if (count >= limit) {
                    return false;
                }
                service.updateIntShared(key + "day", day);
                service.updateIntShared(key, count + 1);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
