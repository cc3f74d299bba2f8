// Stand-in for the battery data service: one shared instance per process, bound to the application context.
package com.lionmobi.core.battery;

import android.content.Context;

public final class BatteryDataManager {
    private static BatteryDataManager instance;

    private final Context context;

    private BatteryDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BatteryDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryDataManager(context);
        }
        return instance;
    }
}
