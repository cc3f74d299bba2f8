// Stand-in for the maker-side com.mopub.test.manager.TestManager: it has no server to send channel data to.
package com.mopub.test.manager;

import android.content.Context;

public class TestManager {
    private static TestManager instance;

    public static synchronized TestManager getInstance(Context context) {
        if (instance == null) {
            instance = new TestManager();
        }
        return instance;
    }

    public void updateData(String channel, String oldChannel, String firstUrl, String secondUrl) {
    }
}
