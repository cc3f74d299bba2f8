// Stand-in for the maker's ad library class com.lionmobi.a.b.c_2; it has no service to talk to.
package com.lionmobi.a.b;

import android.content.Context;

public class c_2 {
    private static c_2 instance;

    public static synchronized c_2 getInstance(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public void setLanguage(String language) {
    }

    public void initAdData(boolean enableDebug) {
    }
}
