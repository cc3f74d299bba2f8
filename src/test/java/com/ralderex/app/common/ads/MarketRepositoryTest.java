/*
 * Checks MarketRepository against the stub market server that WithMarketServer provides. The
 * sticker, filter, PIP-frame and material requests each answer a ResultCallback and also leave a
 * copy in shared preferences, which the repository's String-parsing overloads read back. Before
 * each test the application's start-up refresh is allowed to finish and the sticker data
 * preferences are cleared, so any cached sticker copy comes only from the test's own requests.
 * Callbacks can arrive later through the main looper, so requests are drained by await, which
 * polls each Result's done flag while idling that looper.
 */
package com.ralderex.app.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralderex.app.WithMarketServer;
import com.ralderex.app.common.model.FilterCategory;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.FilterMarketResponse;
import com.ralderex.app.common.model.MarketCategory;
import com.ralderex.app.common.model.MaterialCategory;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.util.AnalyticsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class MarketRepositoryTest extends WithMarketServer {
    private Context app;
    /**
     * The preferences where the repository stores the filter and material copies, read directly by
     * the assertions.
     */
    private SharedPreferences stat;
    private MarketRepository repository;

    // The start-up refresh of Application.onCreate writes the same preferences: let it finish.
    @Before
    public void awaitStartupRefresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stat = PreferenceUtils.getLocalStatShared(app);
        repository = new MarketRepository(app);
        // Must come before the clear on the next line: clearing first would let the finishing
        // start-up refresh write sticker data back afterwards.
        awaitStartupRefresh(app);
        PreferenceUtils.getLocalStickerDataShared(app).edit().clear().commit();
    }

    @Test
    public void catalogueAndMaterialRequestsAnswerTheirCallbacksAndFillTheCaches() throws Exception {
        Result<Map<Integer, MarketCategory>> stickers = new Result<>();
        // All four requests go out before one await drains them; completion order does not matter
        // because await checks each Result's own flag.
        repository.getMarketCategory("market_category", stickers);
        Result<FilterMarketResponse> filters = new Result<>();
        repository.getFilterMarketCategory("market_category", filters);
        Result<FilterMarketResponse> frames = new Result<>();
        repository.getPIPMarketCategory("market_category", frames);
        Result<MaterialCategory> material = new Result<>();
        repository.getMaterialCategory(118, 0, "market_category_detail", material);
        await(stickers, filters, frames, material);

        // Category key 1, its first group, third item: pack 118 with a total of 4, the same pack
        // the material request fetched.
        StickerItem party = stickers.value.get(1).groups.get(0).items.get(2);
        assertEquals(118, party.id);
        assertEquals(4, party.total);
        // The sticker copy is stored under market_data_ plus the in-app language, and parsing it
        // with the String overload must give the same category keys as the callback.
        String language = AnalyticsUtils.getInAppLanguage(app);
        assertEquals(stickers.value.keySet(), repository.getMarketCategory(
                PreferenceUtils.getLocalStickerDataShared(app).getString("market_data_" + language, "")).keySet());

        // market_type 2 are the filters, 3 the PIP frames.
        assertEquals(Arrays.asList("sunset", "amber", "glacier"), names(filters.value));
        assertEquals(Arrays.asList("skyframe", "roseframe"), names(frames.value));
        // filter_market_data holds the cached filter response; parsing it must give the same names
        // in the same order.
        assertEquals(names(filters.value), names(repository.getFilterMarketCategory(stat.getString("filter_market_data", ""))));

        assertEquals(4, material.value.items.size());
        // Material detail is cached per pack under stickerSubCategory followed by the pack id.
        assertEquals(4, repository.parseMaterialCategoryData(stat.getString("stickerSubCategory118", "")).items.size());
    }

    @Test
    public void serverDownFailsWithTheNetworkCodeExceptWhereACopyIsKept() throws Exception {
        Result<MaterialCategory> fetched = new Result<>();
        // Pack 98 is fetched while the server is up so that a copy exists once it stops.
        repository.getMaterialCategory(98, 0, "market_category_detail", fetched);
        await(fetched);
        MarketServer.stop();
        // The server is restarted in finally so that, even when an assertion fails, the other
        // tests find it running.
        try {
            Result<MaterialCategory> cached = new Result<>();
            repository.getMaterialCategory(98, 0, "market_category_detail", cached);
            Result<MaterialCategory> uncached = new Result<>();
            repository.getMaterialCategory(99, 0, "market_category_detail", uncached);
            Result<Map<Integer, MarketCategory>> stickers = new Result<>();
            repository.getMarketCategory("market_category", stickers);
            await(cached, uncached, stickers);

            // The cached pack 98 still succeeds with its 3 items, while pack 99 and the sticker
            // catalogue, which have no copy, fail with code 999.
            assertEquals(3, cached.value.items.size());
            assertEquals(999, uncached.code);
            assertEquals(999, stickers.code);
            assertEquals(-1, repository.getMarketVersion());
            assertEquals(false, repository.getMarketCategory(stat));
        } finally {
            MarketServer.start();
        }
    }

    @Test
    public void unknownPackAndNoNetworkAreFailures() throws Exception {
        Result<MaterialCategory> unknown = new Result<>();
        // Id 7 reaches the server but fails with code 10, which is kept apart from the 999 that
        // the network failures below report.
        repository.getMaterialCategory(7, 0, "market_category_detail", unknown);
        await(unknown);
        assertEquals(10, unknown.code);

        // With no active network both requests are asserted without await, so their 999 failure
        // must arrive synchronously on the calling thread.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Result<FilterMarketResponse> filters = new Result<>();
        repository.getFilterMarketCategory("market_category", filters);
        assertEquals(999, filters.code);
        Result<MaterialCategory> offline = new Result<>();
        repository.getMaterialCategory(118, 0, "market_category_detail", offline);
        assertEquals(999, offline.code);
        // onSuccess never ran, so value stays at its null default.
        assertNull(offline.value);
    }

    /**
     * Flattens every category's items in order, so the comparisons check both the names and their
     * order.
     */
    private static List<String> names(FilterMarketResponse response) {
        List<String> names = new ArrayList<>();
        for (FilterCategory category : response.categories) {
            for (FilterItem item : category.items) {
                names.add(item.name);
            }
        }
        return names;
    }

    private static void await(Result<?>... results) throws Exception {
        // One ten-second deadline shared by all the results, not ten seconds each.
        long end = System.currentTimeMillis() + 10000;
        for (Result<?> result : results) {
            while (!result.done) {
                // Fails the test with a message instead of letting it hang.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Runs whatever is queued on the main looper, where posted callbacks are
                // delivered, then sleeps 10 ms so background work can progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    /**
     * Records the success value or the failure code; done is set on either, so await also stops on
     * failures.
     */
    private static class Result<T> implements ResultCallback<T> {
        T value;
        int code;
        boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(int code, String message) {
            this.code = code;
            done = true;
        }
    }
}
