/*
 * Stores settings sent through the IMagicPhotoService binder in a preference file of its own and
 * reads them back for callers. Whether it watches charging depends on the stored switch:
 * updateChargingLock, run on creation and on each start, registers or removes one receiver for
 * battery, power and screen-off events. That receiver opens the lock screen and drives the trickle
 * countdown, which a main-thread Runnable advances once a minute until it marks the phase
 * finished. Turning the switch on through the binder also starts the service, so it keeps running
 * after its clients unbind.
 */
package com.ralderex.app.main.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.lockshow.QuickChargingActivity;

/**
 * The service behind IMagicPhotoService. It keeps the switches and counters callers set in its
 * own preferences; callers read them back through the binder, as the service may run in its own
 * process. With the charging switch on it also runs the charging lock screen: it opens
 * QuickChargingActivity when power is connected or the screen turns off while charging, and once
 * the battery is full counts the trickle phase down ("trickle_TIME" minutes, default 2), telling
 * the lock screen each minute ("update_countdown_action") and at the end ("stop_trickle_action").
 */
public class MagicPhotoService extends Service {
    /** 1 while the charging lock screen is on, else 0; readable with getIntShared. */
    public static final String KEY_CHARGING_SWITCHER = "charging_switcher";
    /**
     * Set once the countdown has run out and cleared on unplugging or when the switch goes off, so
     * a battery that stays full does not start a second countdown.
     */
    private static final String KEY_TRICKLE_FINISHED = "trickle_is_finish";
    private static final long MINUTE = 60 * 1000L;

    /**
     * Main-looper handler: the receiver also runs on the main thread, so the countdown state is
     * only touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tracks registration so the receiver is registered at most once and unregistered only when
     * registered, which would otherwise throw.
     */
    private boolean receiving;
    private boolean plugged;
    /**
     * Minutes left in the trickle phase; -1 means no countdown is running.
     */
    private int trickleMinutesLeft = -1;

    private final Runnable trickleTick = new Runnable() {
        @Override
        public void run() {
            // With "trickle_TIME" 2 the start broadcasts 2, the first tick broadcasts 1 and the
            // second reaches 0 and ends the phase, so the phase lasts the stored number of
            // minutes.
            trickleMinutesLeft--;
            if (trickleMinutesLeft > 0) {
                sendBroadcast(new Intent("update_countdown_action").putExtra("countdown_extra", trickleMinutesLeft));
                handler.postDelayed(this, MINUTE);
            } else {
                prefs().edit().putBoolean(KEY_TRICKLE_FINISHED, true).apply();
                sendBroadcast(new Intent("stop_trickle_action"));
            }
        }
    };

    private final BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The battery broadcast is sticky: registering the receiver delivers the current state
            // at once, so a phone already full and plugged in when the switch goes on starts its
            // countdown right away.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // The level becomes a whole percent, e.g. 100 of 100 gives 100; scale > 0 avoids
                // dividing by zero, and trickleMinutesLeft < 0 keeps later battery updates from
                // restarting a running countdown.
                if (!plugged) {
                    stopTrickle();
                } else if (scale > 0 && level * 100 / scale >= 100 && trickleMinutesLeft < 0
                        && !prefs().getBoolean(KEY_TRICKLE_FINISHED, false)) {
                    trickleMinutesLeft = prefs().getInt("trickle_TIME", 2);
                    // The full count is broadcast once at the start; each later minute is reported
                    // by trickleTick.
                    sendBroadcast(new Intent("update_countdown_action").putExtra("countdown_extra", trickleMinutesLeft));
                    handler.postDelayed(trickleTick, MINUTE);
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                plugged = true;
                showLockScreen();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                plugged = false;
                stopTrickle();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action) && plugged) {
                showLockScreen();
            }
        }
    };

    private final IMagicPhotoService.MagicPhotoServiceStub binder = new IMagicPhotoService.MagicPhotoServiceStub() {
        @Override
        public void updateVideoThumbnail(String thumbnail) {
            // Each setter writes one key of prefs() with apply(), which updates the in-memory
            // values at once and saves to disk in the background.
            prefs().edit().putString("video_thumbnail", thumbnail).apply();
        }

        @Override
        public void setNotificationSwitcher(boolean enabled) {
            prefs().edit().putBoolean("notification_switcher", enabled).apply();
        }

        /** The app posts no notification of its own, so there is nothing to redraw. */
        @Override
        public void notificationRefresh() {
        }

        @Override
        public void updateLanguage(String language) {
            prefs().edit().putString("language", language).apply();
        }

        /** No mail service of our own: the user's mail app is opened with the message filled in. */
        @Override
        public void doSendRetriveEmail(String email, String content) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // NEW_TASK is required to start an activity from a service, and the resolveActivity
            // check skips the start when no app handles mailto, where startActivity would throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }

        @Override
        public void setenbaleshow(boolean show) {
            prefs().edit().putBoolean("enable_show", show).apply();
        }

        @Override
        public void updateUnLockTime(int unLockTime) {
            prefs().edit().putInt("unlock_time", unLockTime).apply();
        }

        @Override
        public boolean getTrickleIsFinish() {
            return prefs().getBoolean(KEY_TRICKLE_FINISHED, false);
        }

        @Override
        public void setChargingSwitcher(boolean enabled) {
            prefs().edit().putInt(KEY_CHARGING_SWITCHER, enabled ? 1 : 0).apply();
            // Started, the service outlives its clients while the lock screen is on.
            startService(new Intent(MagicPhotoService.this, MagicPhotoService.class));
        }

        @Override
        public void updateServerConfiguration(String result) {
            prefs().edit().putString("server_configurations", result).apply();
        }

        @Override
        public void setFirstLaunchTime(long firstLaunchTime) {
            prefs().edit().putLong("first_launch_time", firstLaunchTime).apply();
        }

        @Override
        public int getLastFilterNotifyDay() {
            return prefs().getInt("last_filter_notify_day", 0);
        }

        @Override
        public void updateLastFilterNotifyDay(int day) {
            prefs().edit().putInt("last_filter_notify_day", day).apply();
        }

        @Override
        public void updateLongShared(String keyName, long value) {
            // Writes under any key the caller names, in the same file as the fixed keys.
            prefs().edit().putLong(keyName, value).apply();
        }

        @Override
        public int getIntShared(String keyName, int defaultValue) {
            return prefs().getInt(keyName, defaultValue);
        }

        @Override
        public void updateIntShared(String keyName, int value) {
            prefs().edit().putInt(keyName, value).apply();
        }

        @Override
        public void setFloatingViewSwitcher(boolean enabled) {
            prefs().edit().putBoolean("floating_view_switcher", enabled).apply();
        }
    };

    /**
     * A file of the service's own: another process writing the app's shared preference files
     * would overwrite what the app stored there since this process read them.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("magic_photo_service", MODE_PRIVATE);
    }

    private boolean chargingLockOn() {
        return prefs().getInt(KEY_CHARGING_SWITCHER, 0) == 1;
    }

    /** Listens to power and screen only while the charging switch is on. */
    private synchronized void updateChargingLock() {
        if (chargingLockOn() && !receiving) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(chargingReceiver, filter);
            receiving = true;
        } else if (!chargingLockOn() && receiving) {
            unregisterReceiver(chargingReceiver);
            receiving = false;
            // Turning the switch off also ends a running countdown and clears the finished flag.
            stopTrickle();
        }
    }

    private void stopTrickle() {
        handler.removeCallbacks(trickleTick);
        trickleMinutesLeft = -1;
        // Clearing the flag lets the next full charge start a new countdown.
        prefs().edit().putBoolean(KEY_TRICKLE_FINISHED, false).apply();
    }

    private void showLockScreen() {
        Intent intent = new Intent(this, QuickChargingActivity.class);
        // The service has no activity of its own, so the lock screen starts in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Covers a restart after being killed: the receiver is registered again as soon as the
        // service exists with the switch on.
        updateChargingLock();
    }

    /** Started with the switch off, it stops again (it stays up only while clients are bound). */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateChargingLock();
        if (!chargingLockOn()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // START_STICKY asks the system to recreate the service after killing it while the lock
        // screen is on.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removes a pending tick so it does not fire after the service is gone.
        handler.removeCallbacks(trickleTick);
        if (receiving) {
            unregisterReceiver(chargingReceiver);
            receiving = false;
        }
        super.onDestroy();
    }
}
