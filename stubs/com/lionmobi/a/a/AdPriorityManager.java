// Stand-in for the maker's ad library class that is told the channel and first launch and fetches the ad priority data; it has no service to talk to.
package com.lionmobi.a.a;

import android.content.Context;

public class AdPriorityManager {
    private static AdPriorityManager instance;

    public static synchronized AdPriorityManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdPriorityManager();
        }
        return instance;
    }

    public void setChannel(String channel) {
    }

    public void setSubChannel(String subChannel) {
    }

    public void setFirstLaunch(long firstLaunch) {
    }

    public void getAdPriorityData() {
    }
}
