/*
 * Opens the market's tab screens under Robolectric with different numeric "from" entry codes and
 * checks each tab's rows and where a tap leads. Before each test, the startup catalogue refresh is
 * awaited so the tabs read what the server returned. list finds a tab's fragment and waits for its
 * adapter; rowTexts and row scroll each position into view so Robolectric lays out a holder for
 * it; started checks the request code of activities started for a result. Some tests stop and
 * restart MarketServer to cover the error text, the retry and the cached list, and sticker and
 * filter files are created on disk to mark items as downloaded.
 */
package com.ralderex.app.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.R;
import com.ralderex.app.WithMarketServer;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.market.adapter.FeedFilterAdapter;
import com.ralderex.app.market.effect.EffectArtFragment;
import com.ralderex.app.market.effect.EffectFilterFragment;
import com.ralderex.app.market.effect.EffectPipFragment;
import com.ralderex.app.market.effect.EffectStickerFragment;
import com.ralderex.app.utils.MediaFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.market.MarketServer;

/** The market's four tabs, each against the market stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest extends WithMarketServer {
    private Application app;

    // Application.onCreate refreshes the market catalogues: the tabs then read them from the cache.
    @Before
    public void awaitStartupRefresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Calls the one-argument overload, not this method again.
        awaitStartupRefresh(app);
    }

    @Test
    public void stickerTabGroupsThePacksAndRoutesTapsByEntry() throws Exception {
        // fill makes each pack's folder with empty png files; only their presence counts.
        fill(new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id98"), 3);
        fill(new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id122"), 2);
        fill(new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id143"), 2);

        // The main screen's empty sticker cell.
        EffectsActivity market = launch(EffectsActivity.class, 132, "main_sticker");
        // list also waits until the sticker tab's adapter is set.
        RecyclerView list = list(market, EffectStickerFragment.class);
        // Recommended packs 99 and 118 are dropped until downloaded; 98 is on disk; 143 lacks a file.
        assertEquals(Arrays.asList("Funny stickers", "Smileys", "Apply", "Love stickers", "Hearts", "Apply", "Sky", "Free"),
                rowTexts(list, R.id.tv_title, R.id.tv_item, R.id.btn_item));

        row(list, "Sky").performClick();
        // started fails unless the detail screen was opened for a result with request code 32.
        Intent detail = started(market, 32);
        assertEquals(EffectStickerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(143, ((CategoryInfo) detail.getSerializableExtra("cate_info")).id);
        assertEquals("main_sticker", detail.getStringExtra("ever_from"));

        // The camera's sticker button: a downloaded pack goes straight to the camera.
        market = launch(EffectsActivity.class, 83, null);
        // Tapping the button of a downloaded pack, rather than the row, sends it to the camera.
        row(list(market, EffectStickerFragment.class), "Hearts").findViewById(R.id.btn_item).performClick();
        Intent camera = shadowOf(market).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(122, camera.getIntExtra("use_sticker_id", 0));
        assertEquals("sticker", camera.getStringExtra("beauty_type"));
        assertTrue(market.isFinishing());

        // The editor (entry 81) gets the pack back as the result.
        market = launch(EffectsActivity.class, 81, null);
        row(list(market, EffectStickerFragment.class), "Smileys").performClick();
        // With entry 81 the pack is handed back as the activity result, not opened in another
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
        assertEquals("Smileys", shadowOf(market).getResultIntent().getStringExtra("use_sticker"));
        assertTrue(market.isFinishing());
    }

    @Test
    public void stickerTabShowsTheErrorTextWhenTheServerIsDownAndRetries() throws Exception {
        // Clears the stored sticker catalogue so the tab cannot fall back to it while the server
        // is down.
        PreferenceUtils.getLocalStickerDataShared(app).edit().clear().commit();
        MarketServer.stop();
        EffectsActivity market = launch(EffectsActivity.class, 129, null);
        RecyclerView list = list(market, EffectStickerFragment.class);
        TextView error = market.findViewById(R.id.effect_manual_refresh);
        await(error::isShown);
        assertEquals("Tap to refresh", error.getText().toString());
        // The retry replaces the adapter, so keeping the failed one tells when the new answer has
        // arrived.
        RecyclerView.Adapter<?> failed = list.getAdapter();
        error.performClick();
        assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
        await(() -> list.getAdapter() != failed);
        // The retry also failed, so the error text stays shown.
        assertTrue(error.isShown());

        // Back online, the tab retries when it is shown again.
        MarketServer.start();
        TabLayout tabs = market.findViewById(R.id.effects_tab_layout);
        // Selecting another tab and then the sticker tab again makes the sticker tab retry when it
        // is shown.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        await(() -> !error.isShown());
        assertEquals(Arrays.asList("Funny stickers", "Love stickers", "Hearts", "Sky"), rowTexts(list, R.id.tv_title, R.id.tv_item));
    }

    @Test
    public void filterTabListsBuiltInsThenServerFiltersByNameAndRoutesTaps() throws Exception {
        new File(FileUtils.getFilesDirForFilterFile(app)).mkdirs();
        // An empty file named after the filter is enough for it to count as downloaded, which
        // gives Sunset its Apply button.
        new File(FileUtils.getFilesDirForFilterFile(app), "sunset").createNewFile();

        // The camera's filter button.
        EffectsActivity market = launch(EffectsActivity.class, 64, null);
        RecyclerView list = list(market, EffectFilterFragment.class);
        // Waits until all five rows are bound and none still shows the "..." placeholder.
        await(() -> rowTexts(list, R.id.feed_item_name).size() == 5 && !rowTexts(list, R.id.feed_item_name).contains("..."));
        assertEquals(Arrays.asList("Crayon", "Apply", "Sketch", "Apply", "Amber", "Details", "Glacier", "Details", "Sunset", "Apply"),
                rowTexts(list, R.id.feed_item_name, R.id.feed_item_btn));
        // Each description is fetched once and kept.
        assertTrue(new File(MediaFileUtils.getDescFileByTypeCode(app, "glacier")).length() > 0);

        // A row taken for another filter before its description comes keeps the other filter.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, 0));
        File amberDesc = new File(MediaFileUtils.getDescFileByTypeCode(app, "amber"));
        amberDesc.delete();
        ((FeedFilterAdapter) list.getAdapter()).onBindViewHolder(holder, 2);
        ((FeedFilterAdapter) list.getAdapter()).onBindViewHolder(holder, 0);
        await(amberDesc::exists);
        // The late Amber description must not overwrite the name or tag of the rebound row.
        assertEquals("Crayon", ((TextView) holder.itemView.findViewById(R.id.feed_item_name)).getText().toString());
        assertEquals("crayon", ((FilterItem) holder.itemView.getTag()).name);

        // Reloaded twice with no catalogue kept, and scrolled before the answers come.
        PreferenceUtils.getLocalStatShared(app).edit().remove("filter_market_data").commit();
        for (Fragment tab : market.getSupportFragmentManager().getFragments()) {
            if (tab instanceof EffectFilterFragment) {
                ((EffectFilterFragment) tab).updateData();
                // The scroll happens between the two reloads, before either answer arrives.
                list.scrollBy(0, 3000);
                ((EffectFilterFragment) tab).updateData();
            }
        }
        // Gives both requests time to return before the row count is checked.
        Thread.sleep(1000);
        await(() -> list.getAdapter().getItemCount() == 5);
        assertEquals(Arrays.asList("Crayon", "Sketch", "Amber", "Glacier", "Sunset"), rowTexts(list, R.id.feed_item_name));

        row(list, "Glacier").performClick();
        Intent detail = started(market, 33);
        assertEquals(EffectFilterDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("glacier", ((FilterItem) detail.getSerializableExtra("data")).name);
        // The detail screen receives the entry code the market was opened with.
        assertEquals(64, detail.getIntExtra("from", 0));

        row(list, "Sunset").findViewById(R.id.feed_item_btn).performClick();
        Intent camera = shadowOf(market).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("sunset", camera.getStringExtra("apply_type"));
        assertEquals("filter", camera.getStringExtra("beauty_type"));
        assertTrue(market.isFinishing());
    }

    @Test
    public void pipAndArtTabsListTheirItemsAndOpenTheirDetails() throws Exception {
        // The main screen's PIP button opens the PIP tab, whose neighbour is the art tab.
        EffectsActivity market = launch(EffectsActivity.class, 113, null);
        RecyclerView frames = list(market, EffectPipFragment.class);
        await(() -> rowTexts(frames, R.id.tv_item).size() == 5);
        assertEquals(Arrays.asList("frame0", "Apply", "frame1", "Apply", "frame2", "Apply", "skyframe", "Free", "roseframe", "Free"),
                rowTexts(frames, R.id.tv_item, R.id.btn_item));
        row(frames, "roseframe").performClick();
        Intent detail = shadowOf(market).getNextStartedActivity();
        assertEquals(EffectPIPDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the download address from the server's catalogue.
        assertEquals("http://market.example/special/roseframe/roseframe.zip", ((FilterItem) detail.getSerializableExtra("market")).filterFile);

        RecyclerView styles = list(market, EffectArtFragment.class);
        List<String> names = rowTexts(styles, R.id.tv_item);
        // Fourteen styles are listed; only the first three are checked in detail.
        assertEquals(14, names.size());
        assertEquals(Arrays.asList("Style: style1", "Style: style2", "Style: style3"), names.subList(0, 3));
        assertEquals(Arrays.asList("Apply", "Apply", "Free"), rowTexts(styles, R.id.btn_item).subList(0, 3));
        row(styles, "Style: style3").performClick();
        detail = started(market, 34);
        assertEquals(EffectArtDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("style3", ((MagicStyleInfo) detail.getSerializableExtra("data")).name);

        // With the server down, the frame market (main grid) shows the list kept from the last answer.
        MarketServer.stop();
        // A from of 0 leaves the "from" extra off the intent.
        MarketPIPActivity pip = launch(MarketPIPActivity.class, 0, null);
        RecyclerView kept = list(pip, EffectPipFragment.class);
        await(() -> rowTexts(kept, R.id.tv_item).size() == 5);
        assertEquals(Arrays.asList("frame0", "frame1", "frame2", "skyframe", "roseframe"), rowTexts(kept, R.id.tv_item));

        // The art screen's "more styles" entry: a style at hand goes back at once.
        EffectArtActivity art = launch(EffectArtActivity.class, 96, null);
        // The button of a style already at hand sends it straight back as the result.
        row(list(art, EffectArtFragment.class), "Style: style1").findViewById(R.id.btn_item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(art).getResultCode());
        assertEquals("style1", ((MagicStyleInfo) shadowOf(art).getResultIntent().getSerializableExtra("apply_art")).name);
        assertTrue(art.isFinishing());
    }

    private <T extends Activity> T launch(Class<T> type, int from, String everFrom) {
        Intent intent = new Intent(app, type);
        // 0 and null mean the extra is left off, so the screen sees no extra at all rather than a
        // default value.
        if (from != 0) {
            intent.putExtra("from", from);
        }
        if (everFrom != null) {
            intent.putExtra("ever_from", everFrom);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(Activity activity, Class<? extends Fragment> tab) throws Exception {
        // getFragments lists only the fragments the manager has added, so a tab that was never
        // created fails with "no" plus its name.
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.recycler_list);
                // The list is returned only once the fragment has set an adapter.
                await(() -> list.getAdapter() != null);
                return list;
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** The texts of the given views in each row, read as the user scrolls to it. */
    private static List<String> rowTexts(RecyclerView list, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            for (int id : ids) {
                View text = row.findViewById(id);
                // Walks up from the view while each one is visible; it reaches the row only if the
                // view and every parent below the row are visible. A GONE button, or one inside a
                // hidden parent, stops the walk early, so its text is skipped; a missing id leaves
                // null and is skipped too.
                while (text != null && text != row && text.getVisibility() == View.VISIBLE) {
                    text = (View) text.getParent();
                }
                if (text == row) {
                    texts.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
        }
        return texts;
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        // Scrolling and idling first ensure the holder exists, because
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            List<String> texts = new ArrayList<>();
            // collect gathers every TextView's text in the row, hidden ones included, and buttons
            // count because Button extends TextView.
            collect(row, texts);
            if (texts.contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Intent started(Activity activity, int requestCode) {
        // Returns null when nothing was started for a result, which assertNotNull turns into a
        // clear failure.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static void fill(File dir, int files) throws Exception {
        dir.mkdirs();
        for (int i = 0; i < files; i++) {
            new File(dir, i + ".png").createNewFile();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline; the condition is checked once more after each idle until it passes
        // or the deadline fails the assertTrue.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // The Boolean is unboxed, so the condition must return true or false, never null.
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
