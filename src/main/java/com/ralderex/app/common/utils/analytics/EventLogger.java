/*
 * Writes every event to the Android log; timed events also store their start time in a shared map
 * until endTimedEvent removes it and logs the elapsed milliseconds.
 */
package com.ralderex.app.common.utils.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events. They go to the log under the tag "EventLogger"; a timed event logs its duration
 * when it ends.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";
    /**
     * Shared across threads, so every access synchronizes on the map itself.
     */
    private static final Map<String, Long> timedEvents = new HashMap<>();

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String value) {
        Log.i(TAG, event + ": " + value);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void logEvent(String event, boolean timed) {
        if (timed) {
            synchronized (timedEvents) {
                // Starting the same timed event again replaces its start time.
                timedEvents.put(event, System.currentTimeMillis());
            }
        }
        Log.i(TAG, event);
    }

    public static void endTimedEvent(String event) {
        Long start;
        synchronized (timedEvents) {
            start = timedEvents.remove(event);
        }
        // An event that was never started, or has already ended, logs nothing.
        if (start != null) {
            Log.i(TAG, event + " duration " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
