/*
 * Drives QuickChargingActivity, the lock-screen charging page, through Robolectric with a
 * simulated battery. battery() sets BatteryManager properties and sends a sticky
 * ACTION_BATTERY_CHANGED broadcast, launch() starts the page as a new task, and the helpers read
 * back its texts, window flags, started intents and which charge-phase light keeps redrawing.
 * Choreographer frames are paused, so animations advance only when the main looper clock moves,
 * and every step therefore idles for a set duration. The tests cover the configured layout,
 * charging and discharging estimates, the pause while the screen is off, the trickle countdown
 * from MagicPhotoService, the shortcuts, and a relaunch while the page is open.
 */
package com.ralderex.app.lockshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.service.MagicPhotoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class QuickChargingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QuickChargingActivity page;

    /** Frames run only as the test clock moves, so a twinkle (made finite by Robolectric) is seen while it plays. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void chargingPageShowsClockBatteryEstimateInTheConfiguredLayout() {
        // lockLayoutType 2 gives the 0xFF1B2631 root background; the next test sets no
        // configuration and gets 0xFF101820.
        PreferenceUtils.getLocalStatShared(app).edit().putString("server_configurations", "{\"lockLayoutType\":2}").commit();
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // The times taken before and after the launch bracket the clock texts, so a minute change
        // during the launch still matches one of them.
        long before = System.currentTimeMillis();
        launch();
        long after = System.currentTimeMillis();

        assertEquals(0xFF1B2631, ((ColorDrawable) page.findViewById(R.id.ly_qc_root).getBackground()).getColor());
        // FLAG_SHOW_WHEN_LOCKED lets the page appear above the keyguard.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTime(R.id.time_text, "HH:mm", before, after);
        assertTime(R.id.week_text, "EEE", before, after);
        assertTime(R.id.date_text, "MM/dd", before, after);
        assertEquals("50%", text(R.id.battery_persentage));
        assertEquals(50, ((ProgressBar) page.findViewById(R.id.loading_progress)).getProgress());
        // 4000 mAh, 1500 mA on AC: 96 s a percent, 50 percent to go.
        assertEquals("Full charge in 01:20", estimate());
        // At 50 percent on AC, only the speed light keeps redrawing.
        assertEquals("speed", twinkling());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_qc_art).getVisibility());
    }

    @Test
    public void batteryChangesUpdateThePageOnlyWhileTheScreenIsOn() {
        // USB power with no layout configuration gives the other root background.
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        launch();
        assertEquals(0xFF101820, ((ColorDrawable) page.findViewById(R.id.ly_qc_root).getBackground()).getColor());

        battery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("85%", text(R.id.battery_persentage));
        // 15 percent to go in 72 minutes is 4.8 minutes a percent; at 40 mAh a percent that
        // matches 500 mA on USB.
        assertEquals("Full charge in 01:12", estimate());
        // At 85 percent the continuous light plays instead of the speed light.
        assertEquals("continuous", twinkling());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // While the screen is off, this change is not shown and no light redraws.
        battery(90, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("", twinkling());
        assertEquals("85%", text(R.id.battery_persentage));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen-on alone brings in the 90 percent that arrived while the screen was off, with no
        // new battery broadcast.
        assertEquals("90%", text(R.id.battery_persentage));
        assertEquals("continuous", twinkling());

        // The average current is in microamperes, and a negative value means discharge, so -400000
        // is a 400 mA drain.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -400000);
        battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // 40 mAh a percent at 400 mA: 6 minutes a percent, 90 percent left.
        assertEquals("Time left on battery 09:00", estimate());
        // No light plays while discharging.
        assertEquals("", twinkling());
    }

    @Test
    public void fullBatteryShowsTheServicesTrickleCountdownThenUseTime() {
        // Written to MagicPhotoService's own preferences file before the service is created.
        app.getSharedPreferences("magic_photo_service", 0).edit().putInt(MagicPhotoService.KEY_CHARGING_SWITCHER, 1).commit();
        battery(95, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // Bound before the launch so that the page's bind to the service receives this binder.
        bindService();
        launch();

        // Reaching full on AC starts a two-minute trickle countdown taken from the service.
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Trickle charge ends in 00:02", estimate());
        assertEquals("trickle", twinkling());
        // Each minute of looper time lowers the countdown by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Trickle charge ends in 00:01", estimate());
        // Once the second minute passes, the page falls back to the discharge estimate: 100
        // percent at 8 minutes each is 800 minutes, shown as 13:20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // 40 mAh a percent at the typical 300 mA: 8 minutes a percent, 100 percent left.
        assertEquals("Time left on battery 13:20", estimate());

        // Later battery changes ask the service, which knows the trickle phase is over.
        battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        // A repeated full broadcast does not restart the countdown.
        assertEquals("Time left on battery 13:20", estimate());
    }

    @Test
    public void shortcutsOpenTheirScreensAndTheMenuRecordsTheUnlock() {
        battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        bindService();
        // The controller is kept so the page can be destroyed at the end and its receivers
        // checked.
        ActivityController<QuickChargingActivity> controller = launch();

        // The settings icon opens a menu; its entry starts SmartLockSettingActivity, hides the
        // menu and sets unlock_time to 1 in the service's preferences.
        click(R.id.smart_setting_img);
        assertEquals(View.VISIBLE, page.findViewById(R.id.setting_layout).getVisibility());
        click(R.id.setting_text);
        assertEquals(SmartLockSettingActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, page.findViewById(R.id.setting_layout).getVisibility());
        assertEquals(1, app.getSharedPreferences("magic_photo_service", 0).getInt("unlock_time", 0));

        click(R.id.btn_qc_gallery);
        Intent gallery = started(GalleryMainActivity.class);
        assertEquals("from_qc", gallery.getStringExtra("gallery_from"));
        // Exact equality: the gallery start carries only NEW_TASK and CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, gallery.getFlags());
        // Each remaining shortcut starts its screen with from set to qc; started() also checks
        // that the manifest resolves the intent.
        for (Object[] shortcut : Arrays.asList(new Object[]{R.id.btn_qc_camera, CameraActivity.class},
                new Object[]{R.id.btn_qc_edit, BeautyActivity.class}, new Object[]{R.id.btn_qc_art, MagicLocalActivity.class})) {
            click((Integer) shortcut[0]);
            assertEquals("qc", started((Class<?>) shortcut[1]).getStringExtra("from"));
        }
        // Leaving through a shortcut finishes the page.
        assertTrue(page.isFinishing());

        // The screen-off receiver is registered while the page lives, and both it and the battery
        // receiver are gone after destroy.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void screenOffWhilePluggedWithThePageOpenLeavesOnePage() {
        app.getSharedPreferences("magic_photo_service", 0).edit().putInt(MagicPhotoService.KEY_CHARGING_SWITCHER, 1).commit();
        Robolectric.setupService(MagicPhotoService.class);
        // With the switcher on, power-connected makes the service start the page, and started()
        // below takes that start before the test's own launch.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ActivityController<QuickChargingActivity> controller = launch();
        started(QuickChargingActivity.class);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen-off while plugged makes the service start the page a second time.
        Intent again = started(QuickChargingActivity.class);
        // A launch mode other than standard, or a single-top start, makes the system hand it to the open page.
        ActivityInfo info = app.getPackageManager().resolveActivity(again, 0).activityInfo;
        assertTrue(info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // The second start is handed to the open page as a new intent, and the page must not
        // finish, so exactly one page remains.
        controller.newIntent(again);
        assertFalse(page.isFinishing());
    }

    /** The battery state as the device reports it: the sticky broadcast and the battery properties of a 4000 mAh cell. */
    private void battery(int level, int status, int plugged) {
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        // The charge counter is in microampere-hours, so level × 40000 is that share of 4000 mAh;
        // for example, 50 gives 2000000 µAh, or 2000 mAh.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, level * 40000);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200));
        // Lets the page's receiver handle the broadcast before the caller asserts.
        idle();
    }

    /** The binder that binding MagicPhotoService hands the page, as the system would. */
    private void bindService() {
        // A new service is created and its binder registered each time this runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MagicPhotoService.class),
                Robolectric.setupService(MagicPhotoService.class).onBind(new Intent(app, MagicPhotoService.class)));
    }

    /** Started as MagicPhotoService starts it. */
    private ActivityController<QuickChargingActivity> launch() {
        Intent intent = new Intent(app, QuickChargingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start, resume and visible; the idle that follows lets work posted for
        // the next frame run.
        ActivityController<QuickChargingActivity> controller = Robolectric.buildActivity(QuickChargingActivity.class, intent).setup();
        page = controller.get();
        idle();
        return controller;
    }

    private void assertTime(int id, String pattern, long before, long after) {
        String shown = text(id);
        assertTrue(shown, shown.equals(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(before)))
                || shown.equals(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(after))));
    }

    private String estimate() {
        // Joins the label, hours and minutes as "label HH:MM", the form the assertions compare
        // against.
        return text(R.id.full_charged_text) + " " + text(R.id.text_full_charged_hour) + ":" + text(R.id.text_full_charged_minute);
    }

    /** The charge phases whose light keeps redrawing. */
    private String twinkling() {
        int[] ids = {R.id.speed_round, R.id.continuous_round, R.id.trickle_round};
        String[] names = {"speed", "continuous", "trickle"};
        // The first 100 ms lets pending redraws finish before the invalidation flags are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int id : ids) {
            shadowOf(page.<View>findViewById(id)).clearWasInvalidated();
        }
        // A light counts only if it invalidates again within the next 500 ms; a stopped or finite,
        // finished animation leaves the flag clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (shadowOf(page.<View>findViewById(ids[i])).wasInvalidated()) {
                // The names are comma-joined in the fixed order speed, continuous, trickle, and
                // the result is empty when no light redraws.
                result.append(result.length() == 0 ? "" : ",").append(names[i]);
            }
        }
        return result.toString();
    }

    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Checks that the manifest declares an activity for the intent, not just that a start was
        // requested.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Past the next frame, which the posted work may wait for. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
