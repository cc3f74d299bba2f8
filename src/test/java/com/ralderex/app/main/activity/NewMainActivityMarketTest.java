/*
 * Checks that the main grid's sticker row switches from local categories to the market catalogue
 * once the catalogue is in preferences. The test waits for the startup refresh against the market
 * server, takes the stored catalogue out, opens NewMainActivity so the row shows local stickers,
 * puts the catalogue back and advances the main looper. A tap on the first recommended sticker
 * must then open its pack with the catalogue's data. The tall screen qualifier keeps every grid
 * position laid out, so view holders can be looked up by position.
 */
package com.ralderex.app.main.activity;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.WithMarketServer;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.util.AnalyticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main grid's sticker row with the market server's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class NewMainActivityMarketTest extends WithMarketServer {
    /**
     * Reads a laid-out cell's text_sticker label; a position that is not laid out has no holder
     * and throws NullPointerException.
     */
    private static String label(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_sticker)).getText().toString();
    }

    @Test
    public void recommendedStickersReplaceTheLocalOnesOnceTheCatalogueIsThereAndOpenTheirPack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // After this wait, the startup refresh has already stored the catalogue, so it can be
        // taken out and put back.
        awaitStartupRefresh(app);
        // The screen opens before the catalogue is stored, then the catalogue arrives.
        SharedPreferences stickerData = PreferenceUtils.getLocalStickerDataShared(app);
        // The catalogue is stored per in-app language, so the key has to be built the same way the
        // app builds it.
        String key = "market_data_" + AnalyticsUtils.getInAppLanguage(app);
        String catalogue = stickerData.getString(key, "");
        // commit writes synchronously, so the activity built next cannot see the catalogue.
        stickerData.edit().remove(key).commit();
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class,
                new Intent(app, NewMainActivity.class).putExtra("Splash", false)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_list);
        // With no catalogue, position 6 is the first local sticker.
        assertEquals("Emoji", label(grid, 6));
        stickerData.edit().putString(key, catalogue).commit();
        // Five seconds of main-looper time let the screen's scheduled work find the restored
        // catalogue and rebind the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("Smileys", label(grid, 6));
        assertEquals("Pets", label(grid, 7));
        assertEquals("Party", label(grid, 8));
        // The tap opens the detail screen with "main_sticker" as the source and the catalogue's
        // CategoryInfo, id 98 with 3 stickers.
        grid.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.layout_sticker).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EffectStickerDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("main_sticker", intent.getStringExtra("ever_from"));
        CategoryInfo pack = (CategoryInfo) intent.getSerializableExtra("cate_info");
        assertEquals(98, pack.id);
        assertEquals("Smileys", pack.name);
        assertEquals(3, pack.total);
    }
}
