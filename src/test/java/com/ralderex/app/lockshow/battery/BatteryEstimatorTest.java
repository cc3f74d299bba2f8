package com.ralderex.app.lockshow.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;

import com.ralderex.app.MagicPhotoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBatteryManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryEstimatorTest {

    @Test
    public void estimateUsesTheReportedChargeAndCurrentElseTypicalValues() {
        MagicPhotoApplication app = (MagicPhotoApplication) RuntimeEnvironment.getApplication();
        // Nothing reported: 3000 mAh, 300 mA drain, 1500 mA on AC, 500 mA on USB.
        assertEquals(3000, BatteryEstimator.getBatteryCapacity(app), 0.001);
        assertEquals(360000, BatteryEstimator.getDisChargingTimeForOnePercent(app));
        assertEquals(72000, BatteryEstimator.getChargingTimeForOnePercent(true));
        assertEquals(216000, BatteryEstimator.getChargingTimeForOnePercent(false));

        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 1000000);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 25);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -800000);
        // 1000 mAh left at 25 percent: 4000 mAh, 40 mAh a percent.
        assertEquals(4000, BatteryEstimator.getBatteryCapacity(app), 0.001);
        assertEquals(180000, BatteryEstimator.getDisChargingTimeForOnePercent(app));
        assertEquals(96000, BatteryEstimator.getChargingTimeForOnePercent(true));
        assertEquals(288000, BatteryEstimator.getChargingTimeForOnePercent(false));

        // A charging current (positive) is no drain figure.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, 800000);
        assertEquals(480000, BatteryEstimator.getDisChargingTimeForOnePercent(app));
    }
}
