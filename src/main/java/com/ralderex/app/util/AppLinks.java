/*
 * Holds the app's entry-point activity classes along with helpers for bitmap rotation and launcher
 * shortcuts. checkShortcut asks for a pinned camera shortcut once and records in caller-supplied
 * preferences that the launcher accepted the request. removeOldShortcuts clears every dynamic
 * shortcut on platforms that support them.
 */
package com.ralderex.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.main.activity.NewMainActivity;

/**
 * Entry points of the app and launcher shortcuts.
 */
public class AppLinks {
    /** Started when an editor leaves to the home screen; it reads the "Splash" extra. */
    public static Class<?> launchActivity = NewMainActivity.class;
    /**
     * Public and non-final, like the field above, so other code can point it elsewhere. As shown,
     * all three entry points start NewMainActivity.
     */
    public static Class<?> splashActivity = NewMainActivity.class;
    public static Class<?> homeActivity = NewMainActivity.class;

    private static final String CAMERA_SHORTCUT_ID = "camera";
    private static final String KEY_CAMERA_SHORTCUT = "camera_shortcut_created";

    /**
     * Rotates clockwise by the given degrees. Returns the same bitmap for 0 (or null input).
     */
    public static Bitmap rotatePicture(int degrees, Bitmap bitmap) {
        // Any whole multiple of 360, including negative ones, needs no rotation, and the input
        // bitmap itself is returned.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a new bitmap with filtering on; the input is left unchanged. Rotating a 400x300
        // bitmap by 90 degrees gives a 300x400 one.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Drops the dynamic launcher shortcuts an earlier version may have published. */
    public static void removeOldShortcuts(Context context) {
        // ShortcutManager only exists from API 25, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                ShortcutManager manager = context.getSystemService(ShortcutManager.class);
                if (manager != null) {
                    manager.removeAllDynamicShortcuts();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Asks the launcher once for a home-screen shortcut to the camera, labelled with strRes; the
     * request is remembered in prefs so it is not repeated.
     */
    public static void checkShortcut(Context context, int strRes, SharedPreferences prefs) {
        // The flag is set only after a request is accepted. A refused or unsupported request is
        // therefore tried again on the next call.
        if (prefs.getBoolean(KEY_CAMERA_SHORTCUT, false)) {
            return;
        }
        try {
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                return;
            }
            // ACTION_MAIN is set because launchers accept only shortcut intents that have an
            // action.
            Intent intent = new Intent(context, CameraActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            // The fixed id means repeated requests describe the same shortcut. The icon is the
            // app's own launcher icon.
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, CAMERA_SHORTCUT_ID)
                    .setShortLabel(context.getString(strRes))
                    .setIcon(IconCompat.createWithResource(context, context.getApplicationInfo().icon))
                    .setIntent(intent)
                    .build();
            // True means the launcher took the request, not that the user pinned the shortcut. The
            // flag is stored either way.
            if (ShortcutManagerCompat.requestPinShortcut(context, info, null)) {
                prefs.edit().putBoolean(KEY_CAMERA_SHORTCUT, true).apply();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
