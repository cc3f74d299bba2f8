package com.ralderex.app.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.util.DisplayUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigFetcherTest {

    // Up before Robolectric creates the Application, whose onCreate starts the fetch.
    @BeforeClass
    public static void startServer() throws IOException {
        MarketServer.start();
    }

    @AfterClass
    public static void stopServer() {
        MarketServer.stop();
    }

    @Test
    public void startUpFetchGivesTheScreensTheServersSettingsAndAFailedFetchKeepsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences stat = PreferenceUtils.getLocalStatShared(app);
        long end = System.currentTimeMillis() + 10000;
        while (stat.getLong("last_get_server_configurations_time", 0) == 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        LocalServerConfig config = DisplayUtils.getLocalServerConfiguration(app);
        assertEquals(3000, config.closeButtonDelay);
        assertEquals(2, config.maxForceShowTimeDaily);
        assertEquals(3, config.dailyInterstitialLimit);
        assertEquals(1500, config.minDownloadTime);
        assertEquals(1, config.lockLayoutType);

        MarketServer.stop();
        assertNull(ServerConfigFetcher.getServerConfigurationFromServer(app));
        assertEquals(3000, DisplayUtils.getLocalServerConfiguration(app).closeButtonDelay);
    }
}
