/*
 * Checks the sticker, filter, PIP frame and art style detail screens against the market stub
 * server from WithMarketServer. Each test starts a market screen with a "from" code, finds a row
 * by its text in one tab's list, and starts the detail intent that the tap recorded. The test then
 * drives the screen's one action button from Download through the progress bar to Apply, and
 * finally the launch of a camera or editor. The await helper advances the main looper in 50 ms
 * steps while the server answers on its own threads, and gives up after 20 s of real time.
 * Downloads are checked through the files they leave in app storage.
 */
package com.ralderex.app.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lionmobi.cfilter.utils.FileUtils;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.R;
import com.ralderex.app.WithMarketServer;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.camera.activity.SimpleCameraActivity;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.main.service.MagicPhotoService;
import com.ralderex.app.market.effect.EffectArtFragment;
import com.ralderex.app.market.effect.EffectFilterFragment;
import com.ralderex.app.market.effect.EffectPipFragment;
import com.ralderex.app.market.effect.EffectStickerFragment;
import com.ralderex.app.market.pip.PipEditor;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.utils.MediaFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stubs.market.MarketServer;

/** The sticker, filter, PIP and art detail screens, opened from their market tabs. */
@RunWith(RobolectricTestRunner.class)
public class EffectDetailActivitiesTest extends WithMarketServer {
    /**
     * Set before each test; used to build intents and to resolve the storage folders.
     */
    private Application app;

    @Before
    public void awaitStartupRefresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts only after the base class reports that the startup refresh has
        // finished.
        awaitStartupRefresh(app);
        KeptPipFolder.use(app);
    }

    @Test
    public void stickerPackDownloadsEveryFileThenOpensTheEditorAndALocalPackAppliesAtOnce() throws Exception {
        // Opened from market code 132 with ever_from main_sticker. The Sky pack has three files.
        Activity detail = openDetail(launch(132, "main_sticker"), EffectStickerFragment.class, "Sky");
        GridView grid = detail.findViewById(R.id.gv_list);
        // The pack's previews load asynchronously; Sky shows three.
        await(() -> grid.getAdapter().getCount() == 3);
        assertEquals("Download", button(detail).getText().toString());

        button(detail).performClick();
        // The progress bar is visible as soon as Download is tapped, before any file has arrived.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progress_bar).getVisibility());
        await(() -> button(detail).isShown() && "Apply".contentEquals(button(detail).getText()));
        // Once the button reads Apply, the pack's folder, sticker_id143, holds all three files.
        assertEquals(3, new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id143").list().length);

        button(detail).performClick();
        Intent editor = shadowOf(detail).getNextStartedActivity();
        assertEquals(BeautyActivity.class.getName(), editor.getComponent().getClassName());
        // Apply passes the pack name, its id and the ever_from given to EffectsActivity.
        assertEquals("Sky", editor.getStringExtra("use_sticker"));
        assertEquals(143, editor.getIntExtra("use_sticker_id", 0));
        assertEquals("main_sticker", editor.getStringExtra("ever_from"));

        // The main screen's bundled emoji pack.
        ArrayList<StickerBean> emoji = new ArrayList<>();
        // Builds the emoji pack from the bundled Emoji assets, each bean's path being relative to
        // the assets root.
        for (String file : app.getAssets().list("Emoji")) {
            StickerBean bean = new StickerBean("Emoji");
            bean.setPath("Emoji/" + file);
            emoji.add(bean);
        }
        // A local pack carries its beans in the intent, so the screen shows Apply at once with one
        // cell per asset. Tapping Apply marks the editor's intent with ISGETINTO.
        Intent local = new Intent(app, EffectStickerDetailActivity.class).putExtra("from", "main_sticker")
                .putExtra("sticker_data_from", "local").putExtra("use_sticker", app.getString(R.string.sticker_emoji))
                .putExtra("use_sticker_id", 1).putParcelableArrayListExtra("sticker_data", emoji);
        Activity pack = start(local);
        assertEquals(emoji.size(), ((GridView) pack.findViewById(R.id.gv_list)).getAdapter().getCount());
        assertEquals("Apply", button(pack).getText().toString());
        button(pack).performClick();
        Intent apply = shadowOf(pack).getNextStartedActivity();
        assertEquals(BeautyActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("Emoji", apply.getStringExtra("use_sticker"));
        assertTrue(apply.getBooleanExtra("ISGETINTO", false));
    }

    @Test
    public void stickerPackCountsAsDownloadedOnlyWithExactlyItsFileCount() throws Exception {
        // The lock screen's daily sticker count (its limit from the server's settings) counts only
        // that screen's entry.
        SharedPreferences stat = PreferenceUtils.getLocalStatShared(app);
        // Waits for the server configuration fetch to finish first, so the fetch cannot overwrite
        // the configuration written next.
        awaitServerWork(() -> stat.getLong("last_get_server_configurations_time", 0) != 0);
        stat.edit().putString("server_configurations", "{\"userId\":5}").commit();
        Intent bind = new Intent(app, MagicPhotoService.class);
        IBinder binder = Robolectric.buildService(MagicPhotoService.class, bind).create().get().onBind(bind);
        // Binding to MagicPhotoService reaches this service instance, so its counter can be read
        // at the end.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        // The pack's folder exists but is empty before the screen opens.
        File dir = new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id143");
        dir.mkdirs();
        ActivityController<EffectStickerDetailActivity> detail = Robolectric.buildActivity(EffectStickerDetailActivity.class,
                openDetail(launch(132, null), EffectStickerFragment.class, "Sky").getIntent()).setup();
        // Index = number of files in the folder. Only 3, the pack's exact count, reads Apply; 0 to
        // 2 and also 4 read Download.
        String[] expected = {"Download", "Download", "Download", "Apply", "Download"};
        for (int files = 0; files < expected.length; files++) {
            if (files > 0) {
                // Each pass after the first adds one more file: 1.png, 2.png and so on.
                new File(dir, files + ".png").createNewFile();
            }
            // The button is read after a pause and a resume, when the screen rechecks the folder.
            detail.pause().resume();
            assertEquals(files + " files", expected[files], button(detail.get()).getText().toString());
        }
        // Opened with no ever_from, none of this raises the lock screen's daily sticker count.
        assertEquals(0, IMagicPhotoService.MagicPhotoServiceStub.asInterface(binder).getIntShared("daily_sl_sticker_click_count", 0));
    }

    @Test
    public void filterDownloadsItsFileAndDescriptionThenOpensTheCamera() throws Exception {
        // Opened from market code 64, with no ever_from.
        Activity detail = openDetail(launch(64, null), EffectFilterFragment.class, "Glacier");
        assertEquals("Glacier", ((TextView) detail.findViewById(R.id.tv_type_name)).getText().toString());
        assertEquals("Download", button(detail).getText().toString());

        button(detail).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progress_bar).getVisibility());
        awaitApply(detail);
        File filters = new File(FileUtils.getFilesDirForFilterFile(app));
        // The filter is saved under its lowercase type code. The .temp file used during the
        // download is gone, and a description file has been written.
        assertTrue(new File(filters, "glacier").length() > 0);
        assertTrue(!new File(filters, "glacier.temp").exists());
        assertTrue(new File(MediaFileUtils.getDescFileByTypeCode(app, "glacier")).length() > 0);

        button(detail).performClick();
        Intent camera = shadowOf(detail).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera gets the lowercase code as apply_type and "filter" as beauty_type.
        assertEquals("glacier", camera.getStringExtra("apply_type"));
        assertEquals("filter", camera.getStringExtra("beauty_type"));
    }

    @Test
    public void failedDownloadsShowTheDownloadButtonAgainAndALaterRetryCompletes() throws Exception {
        // Amber is opened from code 133 with ever_from main_filter; the Hearts pack has two files.
        Activity filter = openDetail(launch(133, "main_filter"), EffectFilterFragment.class, "Amber");
        Activity sticker = openDetail(launch(132, null), EffectStickerFragment.class, "Hearts");
        await(() -> ((GridView) sticker.findViewById(R.id.gv_list)).getAdapter().getCount() == 2);
        // With the stub server stopped, both downloads fail.
        MarketServer.stop();
        for (Activity detail : new Activity[]{filter, sticker}) {
            button(detail).performClick();
            // Each screen must show the failure toast and the Download button again. Resetting the
            // toasts keeps the next screen's wait from matching this toast.
            await(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()) && button(detail).isShown());
            assertEquals("Download", button(detail).getText().toString());
            ShadowToast.reset();
        }
        // A filter whose download is still trickling in when the 20 s limit passes.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives the sleeping handler its own thread, so it does not hold up the
        // server's dispatcher.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 6; i++) {
                    exchange.getResponseBody().write(0);
                    exchange.getResponseBody().flush();
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
            }
            // The exchange is closed whether the trickle ends normally or is interrupted.
            exchange.close();
        });
        slow.start();
        FilterItem slowFilter = new FilterItem();
        slowFilter.name = "slow";
        slowFilter.filterFile = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow";
        // This detail screen is started directly, with the FilterItem in the "data" extra.
        Activity late = start(new Intent(app, EffectFilterDetailActivity.class).putExtra("data", slowFilter));
        button(late).performClick();
        // The user comes back after the filter screen's 20 s download limit (real time) has passed.
        long back = System.currentTimeMillis() + 21000;
        // Real time must pass for the limit, so each pass sleeps 100 ms and advances the main
        // looper 1 s until 21 s of wall time have gone.
        while (System.currentTimeMillis() < back) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Once the limit has passed, the screen shows Download again even though bytes are still
        // arriving.
        assertTrue(button(late).isShown());
        assertEquals("Download", button(late).getText().toString());
        // stop(0) closes the slow server at once; the market server is then restarted for the
        // retries below.
        slow.stop(0);
        MarketServer.start();
        // A frame whose package does not unpack.
        FilterItem badFrame = new FilterItem();
        badFrame.name = "skyframe";
        // The frame's file points at an image on the stub server, so the downloaded package is not
        // an archive.
        badFrame.filterFile = "http://market.example/special/skyframe/thumb.png";
        Activity frame = start(new Intent(app, EffectPIPDetailActivity.class).putExtra("market", badFrame));
        button(frame).performClick();
        await(() -> button(frame).isShown());
        assertEquals("Download", button(frame).getText().toString());
        // With the server back, tapping the same screens again completes both downloads.
        for (Activity detail : new Activity[]{filter, sticker}) {
            button(detail).performClick();
            awaitApply(detail);
        }
        assertTrue(new File(FileUtils.getFilesDirForFilterFile(app), "amber").length() > 0);
        // sticker_id122 holds the two files of the Hearts pack.
        assertEquals(2, new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id122").list().length);
    }

    @Test
    public void pipFrameDownloadsUnpacksAndOpensTheCameraOrTheEditor() throws Exception {
        // The main screen's PIP button: a downloaded frame opens the simple camera.
        Activity detail = openDetail(launch(113, null), EffectPipFragment.class, "skyframe");
        assertEquals("Download", button(detail).getText().toString());
        button(detail).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progress_bar).getVisibility());
        awaitApply(detail);
        // The zip is kept, and its config.json and layout.svg are unpacked under pip_config/<frame
        // name> in the files folder.
        assertTrue(new File(FileUtils.getFilesDirForPipFile(app), "skyframe.zip").isFile());
        assertTrue(new File(app.getFilesDir(), "pip_config/skyframe/config.json").isFile());
        assertTrue(new File(app.getFilesDir(), "pip_config/skyframe/layout.svg").isFile());
        button(detail).performClick();
        Intent camera = shadowOf(detail).getNextStartedActivity();
        assertEquals(SimpleCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("pip", camera.getStringExtra("beauty_type"));
        assertEquals("skyframe", camera.getStringExtra("zipFileName"));

        // The PIP editor's frame button: the frame goes back to the editor.
        Intent fromEditor = new Intent(app, MarketPIPActivity.class).putExtra("from", 112).putExtra("pip_source", "mainPage_btn");
        FragmentActivity market = start(fromEditor);
        detail = openDetail(market, EffectPipFragment.class, "roseframe");
        button(detail).performClick();
        awaitApply(detail);
        button(detail).performClick();
        Intent editor = shadowOf(detail).getNextStartedActivity();
        assertEquals(EffectPIPActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("roseframe", editor.getStringExtra("zipFileName"));
        assertEquals("mainPage_btn", editor.getStringExtra("from"));

        // deleteFrame removes the unpacked folder for the frame.
        PipEditor.deleteFrame(app, "skyframe");
        assertFalse(new File(app.getFilesDir(), "pip_config/skyframe").exists());
    }

    @Test
    public void artStyleUnlocksAfterItsTimerThenOpensTheSimpleCamera() throws Exception {
        // The art screen's "more styles" entry.
        Intent fromArt = new Intent(app, EffectArtActivity.class).putExtra("from", 96);
        Activity detail = openDetail(start(fromArt), EffectArtFragment.class, "Style: style5");
        assertEquals("Download", button(detail).getText().toString());
        button(detail).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progress_bar).getVisibility());
        // After 3 s of app time the style is still locked, so the unlock timer runs longer than
        // that. awaitApply then keeps the clock moving until the style unlocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(!AnalyticsUtils.getFakeLocalArts(app).contains("style5"));
        awaitApply(detail);
        // Unlocking records the style name in the list returned by getFakeLocalArts.
        assertTrue(AnalyticsUtils.getFakeLocalArts(app).contains("style5"));

        button(detail).performClick();
        Intent camera = shadowOf(detail).getNextStartedActivity();
        assertEquals(SimpleCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("art", camera.getStringExtra("beauty_type"));
        // The style goes to the camera as a serialized MagicStyleInfo, and the detail screen
        // finishes itself.
        assertEquals("style5", ((MagicStyleInfo) camera.getSerializableExtra("apply_style")).name);
        assertTrue(detail.isFinishing());
    }

    /**
     * EffectsActivity with the given "from" code; ever_from is added only when it is not null.
     */
    private FragmentActivity launch(int from, String everFrom) throws Exception {
        Intent intent = new Intent(app, EffectsActivity.class).putExtra("from", from);
        if (everFrom != null) {
            intent.putExtra("ever_from", everFrom);
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the caller's T must match it, or the
        // cast at the call site fails.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // One idle runs the work posted during setup before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row showing the text in the market tab and starts the detail screen it asks for. */
    private static Activity openDetail(FragmentActivity market, Class<? extends Fragment> tab, String text) throws Exception {
        // If several attached fragments match the tab type, the last one's list is used.
        RecyclerView list = null;
        for (Fragment fragment : market.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                list = fragment.getView().findViewById(R.id.recycler_list);
            }
        }
        // An effectively final copy is needed so the lambda below can use the list.
        RecyclerView rows = list;
        await(() -> rows.getAdapter() != null && rowWith(rows, text) != null);
        rowWith(rows, text).performClick();
        // The tap only records the start in the shadow; the detail screen is built from that
        // intent by start.
        Intent intent = shadowOf(market).getNextStartedActivity();
        assertNotNull(intent);
        return start(intent);
    }

    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view and laid out first, because
            // findViewHolderForAdapterPosition returns null for rows that are not laid out.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row's name sits in either tv_item or feed_item_name. The first row whose text
            // matches exactly is returned.
            for (int id : new int[]{R.id.tv_item, R.id.feed_item_name}) {
                TextView name = row.findViewById(id);
                if (name != null && text.contentEquals(name.getText())) {
                    return row;
                }
            }
        }
        // Returns null when no row matches, which keeps await polling.
        return null;
    }

    private static TextView button(Activity detail) {
        return detail.findViewById(R.id.btn_action);
    }

    private static void awaitApply(Activity detail) throws Exception {
        // Besides showing Apply, the button must be at full alpha; a faded Apply button does not
        // count.
        await(() -> button(detail).isShown() && "Apply".contentEquals(button(detail).getText())
                && button(detail).getAlpha() == 1f);
    }

    /** Runs the app's clock in small steps while the server answers on its own threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time. Each pass sleeps 5 ms and advances the looper 50 ms,
        // so app time runs several times faster than real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
