/*
 * Forwards messages and throwables to android.util.Log; String.valueOf turns a null message into
 * "null", so Log never receives null.
 */
package com.ralderex.app.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used across the app.
 */
public class Logger {
    private static final String TAG = "MagicPhoto";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        // Uses the fixed app tag and logs the throwable's stack trace along with its toString.
        Log.e(TAG, String.valueOf(t), t);
    }
}
