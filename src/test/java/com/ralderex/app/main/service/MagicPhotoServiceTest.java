/*
 * Connects MagicPhotoService to the main screen through a binder that forwards raw transactions,
 * so every call is marshalled through Parcels as it would be across processes. The main screen is
 * launched with a first launch backdated one day, and the test lets it run for ten seconds. The
 * test then reads back through the stub's proxy what the screen's calls set. It also checks the
 * charging switch round trip and a remote daily counter with a limit of 2.
 */
package com.ralderex.app.main.service;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.util.AnalyticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagicPhotoServiceTest {

    /**
     * The service runs in its own process (manifest ":service"): its binder reaches the caller as
     * a remote one, so every call goes through the proxy, a Parcel and onTransact.
     */
    private static IBinder remote(final IBinder service) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Passes the same code, data and reply Parcels straight to the service's real
                // binder, so the reply the caller reads is the one the service wrote.
                return service.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void theMainScreenBindsTheServiceWhichKeepsWhatItsCallsSet() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MagicPhotoService.class);
        IBinder binder = remote(Robolectric.buildService(MagicPhotoService.class, bind).create().get().onBind(bind));
        // Every bindService for this intent connects to the forwarding binder rather than to the
        // service directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        // Backdates the first launch by 24 h, so the main screen sees an install at least a day
        // old.
        PreferenceUtils.getLocalStatShared(app).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();

        Robolectric.buildActivity(NewMainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Ten seconds of main looper time lets the main screen's delayed startup work, including
        // its service calls, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        IMagicPhotoService service = IMagicPhotoService.MagicPhotoServiceStub.asInterface(binder);
        // After the main screen's calls, the service holds the current total day count as the last
        // filter notify day.
        assertEquals(AnalyticsUtils.getTotalDayCount(), service.getLastFilterNotifyDay());
        // The defaults passed here differ from the values expected, so a missing key would fail
        // the check instead of passing by chance.
        assertEquals(1, service.getIntShared(MagicPhotoService.KEY_CHARGING_SWITCHER, 0));
        service.setChargingSwitcher(false);
        assertEquals(0, service.getIntShared(MagicPhotoService.KEY_CHARGING_SWITCHER, 1));
        assertFalse(service.getTrickleIsFinish());

        // With a limit of 2, the first two increments are accepted and the third is refused.
        assertTrue(PreferenceUtils.InterstitialCounter.updateRemote(service, "daily_sl_sticker_click_count", 2));
        assertTrue(PreferenceUtils.InterstitialCounter.updateRemote(service, "daily_sl_sticker_click_count", 2));
        assertFalse(PreferenceUtils.InterstitialCounter.updateRemote(service, "daily_sl_sticker_click_count", 2));
    }
}
