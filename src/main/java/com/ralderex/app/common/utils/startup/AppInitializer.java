/*
 * Caches package, version and channel in appParams, filled by init at start or lazily by the first
 * getBaseParam call, and builds each request's parameter map from a copy of them.
 * ServerConfigFetcher adds its action to that copy.
 */
package com.ralderex.app.common.utils.startup;

import android.content.Context;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.utils.NetworkUtils;
import com.ralderex.app.lockshow.channel.ChannelUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Collects once the parameters every server request carries: package, version and channel. The
 * device language and country are added per request, since they can change while the app runs.
 */
public class AppInitializer {
    private static AppInitializer instance;
    private final Map<String, String> appParams = new HashMap<>();

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void init() {
        Context context = MagicPhotoApplication.getInstance();
        // Before the application instance exists, init does nothing, and getBaseParam later
        // collects from its own context instead.
        if (context != null) {
            collect(context);
        }
    }

    /**
     * Synchronized with getBaseParam, so collect cannot run while a copy is being taken.
     */
    private synchronized void collect(Context context) {
        appParams.put("pkg", context.getPackageName());
        appParams.put("ver", String.valueOf(NetworkUtils.getApkVersion(context)));
        appParams.put("channel", ChannelUtils.getChannel(context));
    }

    /**
     * A new map on every call, so callers may add their own parameters.
     */
    public synchronized Map<String, String> getBaseParam(Context context) {
        // An empty map means neither init nor an earlier call has collected yet.
        if (appParams.isEmpty()) {
            collect(context);
        }
        Map<String, String> params = new HashMap<>(appParams);
        Locale locale = Locale.getDefault();
        params.put("language", locale.getLanguage());
        params.put("country", locale.getCountry());
        return params;
    }
}
