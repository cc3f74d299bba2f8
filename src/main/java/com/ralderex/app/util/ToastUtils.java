/*
 * Every toast goes through runOnMain, which runs the toast code at once when called on the main
 * thread and posts it to the main looper's handler from any other thread. The show overload
 * without a context uses the application instance.
 */
package com.ralderex.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.ralderex.app.MagicPhotoApplication;

/**
 * Shows toasts from any thread; the toast itself is always made on the main thread.
 */
public class ToastUtils {
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(String text, int duration) {
        show(MagicPhotoApplication.getInstance(), text, duration);
    }

    public static void show(final Context context, final String text, final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The application context is used, so the toast is not tied to the lifetime of an
                // Activity passed in.
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        });
    }

    /** A longer toast shown in the middle of the screen. */
    public static void customShow(final Context context, final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the toast is made synchronously, before the call returns; from other
        // threads it runs later, in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
