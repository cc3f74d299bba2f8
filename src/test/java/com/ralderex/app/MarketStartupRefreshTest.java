/*
 * Checks the catalogue refresh that onCreate starts against MarketServer. The @Before waits until
 * that refresh has stamped last_market_update_time, so each test starts from stored catalogues.
 * The first test reads them back through MarketRepository as the screens would and checks the
 * stored versions. The second rewinds one version and calls getMarketVersion again, to show that
 * only the out-of-date catalogue is downloaded. Two preference files are involved: the stat file
 * holds versions, times and the filter catalogue, and the sticker-data file holds the sticker
 * catalogue under a key per in-app language.
 */
package com.ralderex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.RecommendSticker;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.util.AnalyticsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The market refresh that Application.onCreate starts, against the stand-in market server. */
@RunWith(RobolectricTestRunner.class)
public class MarketStartupRefreshTest extends WithMarketServer {
    private MagicPhotoApplication app;
    private SharedPreferences stat;
    private SharedPreferences stickerData;

    @Before
    public void awaitStartupRefresh() throws Exception {
        app = (MagicPhotoApplication) RuntimeEnvironment.getApplication();
        stat = PreferenceUtils.getLocalStatShared(app);
        stickerData = PreferenceUtils.getLocalStickerDataShared(app);
        // The server is started again here, since an earlier test in the class may have stopped
        // it.
        awaitStartupRefresh(app);
    }

    @Test
    public void firstStartStoresBothCataloguesWhereTheScreensReadThem() {
        MarketRepository repository = new MarketRepository(app);
        String language = AnalyticsUtils.getInAppLanguage(app);
        Map<Integer, StickerItem> packs = new HashMap<>();
        // Category 1, group 0 of the stored sticker catalogue is indexed by pack id. A recommended
        // pack missing from it makes packs.get return null, and the total lookup below then fails.
        for (StickerItem item : repository.getMarketCategory(stickerData.getString("market_data_" + language, "")).get(1).groups.get(0).items) {
            packs.put(item.id, item);
        }
        // Each recommended pack takes its picture count from the stored catalogue.
        List<RecommendSticker> recommended = repository.getRecommendSticker();
        assertFalse(recommended.isEmpty());
        for (RecommendSticker sticker : recommended) {
            assertEquals(packs.get(sticker.id).total, sticker.total);
        }
        assertFalse(repository.getFilterMarketCategory(stat.getString("filter_market_data", "")).categories.isEmpty());
        // The screens take the cache only while these versions match.
        String server = stat.getString("server_market_version", "0");
        assertEquals(server, stat.getString("current_sticker_version", null));
        assertEquals(server, stat.getString("current_filter_market_version", null));
    }

    @Test
    public void laterStartFetchesOnlyTheCatalogueOlderThanTheServersVersion() throws Exception {
        // The sticker version is set to 3, which the server reports (checked below), and the
        // filter version to the older 2. The fresh update time together with the versions decides
        // what the refresh fetches.
        stat.edit().putLong("last_market_update_time", System.currentTimeMillis())
                .putString("current_sticker_version", "3").putString("current_filter_market_version", "2")
                .remove("filter_market_data").commit();
        String key = "market_data_" + AnalyticsUtils.getInAppLanguage(app);
        // The sticker catalogue is deleted as well. It would reappear only if the refresh
        // downloaded it, so its absence at the end shows the current sticker version was skipped.
        stickerData.edit().remove(key).commit();

        app.getMarketVersion();
        // The filter version reaching 3 is the last step the test can observe, so the waiting
        // stops there.
        awaitServerWork(() -> "3".equals(stat.getString("current_filter_market_version", "")));

        assertEquals("3", stat.getString("server_market_version", null));
        assertFalse(stat.getString("filter_market_data", "").isEmpty());
        assertEquals("", stickerData.getString(key, ""));
    }
}
