// Stand-in for the maker's ad library class that sets up the ad data for a language; it has no service to talk to.
package com.lionmobi.a.b;

import android.content.Context;

public class AdDataManager {
    private static AdDataManager instance;

    public static synchronized AdDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdDataManager();
        }
        return instance;
    }

    public void setLanguage(String language) {
    }

    public void initAdData(boolean enableDebug) {
    }
}
