/*
 * Estimates battery figures from BatteryManager properties where the device reports them, else
 * from fixed typical currents and a 3000 mAh capacity. Every time-per-percent result comes from
 * timeForOnePercent: capacity / 100 / current, converted from hours to milliseconds.
 * getBatteryCapacity refreshes lastCapacity, and getChargingTimeForOnePercent uses that value
 * without a context. The charging estimate is therefore only as fresh as the last capacity call.
 */
package com.ralderex.app.lockshow.battery;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.ralderex.app.MagicPhotoApplication;

/**
 * Rough battery figures for the charging lock screen: the full capacity in mAh, and how long one
 * percent takes to charge (by charger type) or to drain.
 */
public class BatteryEstimator {
    private static final double DEFAULT_CAPACITY_MAH = 3000;
    /** Typical currents in mA: AC charger, USB or wireless charger, average use. */
    private static final double AC_CHARGE_MA = 1500;
    private static final double USB_CHARGE_MA = 500;
    private static final double DISCHARGE_MA = 300;
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000L;

    /** The last capacity worked out, used where no context is at hand. */
    private static double lastCapacity = DEFAULT_CAPACITY_MAH;

    /**
     * Full capacity in mAh, from the charge counter and the current level where the device
     * reports them, else a typical value.
     */
    public static double getBatteryCapacity(MagicPhotoApplication app) {
        double capacity = DEFAULT_CAPACITY_MAH;
        if (app != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager manager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
            if (manager != null) {
                int chargeMicroAh = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                int percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (chargeMicroAh > 0 && percent > 0 && percent <= 100) {
                    // A counter of 2,400,000 µAh at 80 percent gives 2400 * 100 / 80 = 3000 mAh.
                    capacity = chargeMicroAh / 1000.0 * 100 / percent;
                }
            }
        }
        lastCapacity = capacity;
        return capacity;
    }

    /**
     * Milliseconds one percent lasts in use: the measured average drain where the device reports
     * it, else a typical drain.
     */
    public static long getDisChargingTimeForOnePercent(MagicPhotoApplication app) {
        double capacity = getBatteryCapacity(app);
        double drainMa = DISCHARGE_MA;
        if (app != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager manager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
            if (manager != null) {
                int currentMicroA = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                // Negative while discharging; 0 or Integer.MIN_VALUE when not supported.
                if (currentMicroA < 0 && currentMicroA != Integer.MIN_VALUE) {
                    // Leaving out Integer.MIN_VALUE also avoids negating it, which would overflow;
                    // -450,000 µA becomes a 450 mA drain.
                    drainMa = -currentMicroA / 1000.0;
                }
            }
        }
        return timeForOnePercent(capacity, drainMa);
    }

    /**
     * Milliseconds one percent takes to charge on an AC charger (true) or a USB/wireless one.
     */
    public static long getChargingTimeForOnePercent(boolean ac) {
        return timeForOnePercent(lastCapacity, ac ? AC_CHARGE_MA : USB_CHARGE_MA);
    }

    private static long timeForOnePercent(double capacityMah, double currentMa) {
        // A zero or negative current returns 0 rather than dividing by it.
        if (currentMa <= 0) {
            return 0;
        }
        // 3000 mAh on the AC current gives 30 / 1500 hours, which is 72,000 ms per percent.
        return (long) (capacityMah / 100 / currentMa * MILLIS_PER_HOUR);
    }
}
