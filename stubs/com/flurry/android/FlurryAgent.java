// Stand-in for the Flurry analytics agent: events go to the Android log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}
