// Stand-in for the maker's ad library class com.lionmobi.a.a.b_2; it has no service to talk to.
package com.lionmobi.a.a;

import android.content.Context;

public class b_2 {
    private static b_2 instance;

    public static synchronized b_2 getInstance(Context context) {
        if (instance == null) {
            instance = new b_2();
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
