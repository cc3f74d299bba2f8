package com.ralderex.app.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.WithMarketServer;
import com.ralderex.app.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigFetcherTest extends WithMarketServer {
    @Test
    public void startUpFetchGivesTheScreensTheServersSettingsAndAFailedFetchKeepsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences stat = PreferenceUtils.getLocalStatShared(app);
        awaitServerWork(() -> stat.getLong("last_get_server_configurations_time", 0) != 0);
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
