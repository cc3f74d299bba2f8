/*
 * Checks what MagicPhotoApplication.onCreate leaves behind in the local stat preferences and on
 * disk. The first test reads what Robolectric's own start of the Application wrote: a first-launch
 * time, the active_models.db file, and, once the background fetch has finished, the market update
 * time and the stored server configuration. The second test calls onCreate again on the same
 * Application. It does this first as the main process and then with the process list set so that
 * this pid carries the ":service" name, to show where the launch time is written and where it is
 * not.
 */
package com.ralderex.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Application.onCreate as Android runs it when the app's processes start. */
@RunWith(RobolectricTestRunner.class)
public class MagicPhotoApplicationTest extends WithMarketServer {

    @Test
    public void mainProcessStartRecordsTheFirstLaunchOpensTheDatabaseAndFetchesOnItsThreads() throws Exception {
        MagicPhotoApplication app = (MagicPhotoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences stat = PreferenceUtils.getLocalStatShared(app);
        // Robolectric runs onCreate when it creates the Application, so the time is already set
        // before the test body starts.
        assertTrue(stat.getLong("first_launch_time", 0) > 0);
        assertTrue(app.getDatabasePath("active_models.db").exists());

        // Both values are written from background threads, so the test polls for them instead of
        // idling the main looper.
        awaitServerWork(() -> stat.getLong("last_market_update_time", 0) != 0 && stat.contains("server_configurations"));
        // The main screen's splash and interstitial limits come from the fetched configuration.
        assertEquals(3000, DisplayUtils.getLocalServerConfiguration(app).closeButtonDelay);
    }

    @Test
    public void firstLaunchTimeIsWrittenOnceAndOnlyInTheMainProcess() {
        MagicPhotoApplication app = (MagicPhotoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences stat = PreferenceUtils.getLocalStatShared(app);
        // A stored value of 1000 must survive the next onCreate, because the launch time is
        // written only when none is stored yet.
        stat.edit().putLong("first_launch_time", 1000L).commit();
        app.onCreate();
        assertEquals(1000L, stat.getLong("first_launch_time", 0));

        ActivityManager.RunningAppProcessInfo service = new ActivityManager.RunningAppProcessInfo();
        service.processName = "com.ralderex.app:service";
        service.pid = Process.myPid();
        // The shadowed ActivityManager now reports one process: this pid under the ":service"
        // name. The Application therefore takes itself for that process, and must not write the
        // launch time, though it still opens the database.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(service));
        stat.edit().remove("first_launch_time").commit();
        app.onCreate();
        assertFalse(stat.contains("first_launch_time"));
        assertTrue(app.getDatabasePath("active_models.db").exists());
    }
}
