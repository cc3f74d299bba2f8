/*
 * Tests the launcher screen NewMainActivity with the market server stopped, so the sticker row
 * shows local categories. Tests start it in two ways: with the manifest's launcher intent, which
 * can show the splash, or with a "Splash" false intent, which never does. The time of the last
 * main-page start is kept in local preferences and controls whether the splash returns. Other
 * tests check the grid's contents, layout and the screen each tap starts, the double-back exit and
 * the rate dialog. The tall screen qualifier keeps all 14 grid positions laid out so their holders
 * can be found.
 */
package com.ralderex.app.main.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.market.activity.EffectArtActivity;
import com.ralderex.app.market.activity.EffectFilterDetailActivity;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.activity.MarketPIPActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.market.MarketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen without the market server: splash, grid, taps, back and the rate dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class NewMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // No catalogue: the sticker row shows the local categories.
    @BeforeClass
    public static void serverDown() {
        // Stopped once before any test in the class runs, so no test can load a catalogue.
        MarketServer.stop();
    }

    /** What the home screen sends: the activity of the manifest's MAIN/LAUNCHER filter. */
    private Intent launcherIntent() {
        // Resolves the activity declared with the MAIN/LAUNCHER filter, so the test also checks
        // that the manifest names NewMainActivity there.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** What the "go home" paths (AppLinks, Settings) send. */
    private Intent homeIntent() {
        return new Intent(app, NewMainActivity.class).putExtra("Splash", false);
    }

    private ActivityController<NewMainActivity> launch(Intent intent) {
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class, intent).setup();
        // Idling after setup runs whatever the activity posted during its start, so the first
        // assertions see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean splashShown(NewMainActivity activity) {
        View splash = activity.findViewById(R.id.splash_root);
        // The splash counts as shown only if its root exists and is VISIBLE, so layouts without it
        // report false.
        return splash != null && splash.getVisibility() == View.VISIBLE;
    }

    private static void lastStartMinutesAgo(int minutes) {
        // Stores a start time the given number of minutes in the past; the 1000L makes the product
        // a long.
        PreferenceUtils.getLocalVarShared(RuntimeEnvironment.getApplication()).edit()
                .putLong("last_time_start_main_page_millis", System.currentTimeMillis() - minutes * 60 * 1000L).commit();
    }

    private static void pressBack(NewMainActivity activity) {
        // Only ACTION_DOWN is sent; the activity reacts to it without an ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Depth-first, in child order, it collects text from visible TextViews and their subclasses; a
     * hidden or gone view hides its whole subtree.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View cell(RecyclerView grid, int position, int id) {
        // Looks up a view inside the holder at a given position; it needs that position to be laid
        // out.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void coldStartShowsTheSplashUntilItsAnimationEndsThenTheMainScreen() {
        NewMainActivity activity = launch(launcherIntent()).get();
        // With no stored start time, the launcher intent shows the splash. Back is ignored while
        // it shows, with no finish and no exit toast.
        assertTrue(splashShown(activity));
        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // Ten seconds of looper time let the splash animation end. The main list then shows with
        // the ad close button gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(splashShown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ad_close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_list).getVisibility());
    }

    @Test
    public void theSplashShowsOnlyOnAColdStartTenMinutesAfterTheLastOneAndNotWhenTurnedOff() {
        // The cutoff lies between 9 and 11 minutes since the last start. Even 11 minutes do not
        // bring the splash back for the home intent.
        lastStartMinutesAgo(9);
        assertFalse(splashShown(launch(launcherIntent()).get()));
        lastStartMinutesAgo(11);
        assertTrue(splashShown(launch(launcherIntent()).get()));
        lastStartMinutesAgo(11);
        assertFalse(splashShown(launch(homeIntent()).get()));
    }

    @Test
    public void mainGridHoldsTheFunctionsTheLocalStickersAndTheBuiltInFiltersInTwoColumns() {
        RecyclerView grid = launch(homeIntent()).get().findViewById(R.id.recycler_list);
        // 14 items in 2 columns. Only 13 texts are collected because the text walk skips items
        // that show none.
        assertEquals(14, grid.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        List<String> shown = new ArrayList<>();
        texts(grid, shown);
        assertEquals(Arrays.asList("PIP", "Edit", "Art", "Gallery", "Sticker", "Emoji", "Cartoon faces",
                "Cartoon food", "More", "Filter", "Crayon", "Sketch", "More"), shown);
        View pip = grid.findViewHolderForAdapterPosition(1).itemView;
        View edit = grid.findViewHolderForAdapterPosition(2).itemView;
        // PIP and Edit share a row, with Edit to the right, which shows the two-column flow.
        assertEquals(pip.getTop(), edit.getTop());
        assertTrue(edit.getLeft() > pip.getRight() - 1);
        // Positions 0, 5 and 11 take both columns.
        for (int position : new int[]{0, 5, 11}) {
            View row = grid.findViewHolderForAdapterPosition(position).itemView;
            assertEquals(2, ((GridLayoutManager.LayoutParams) row.getLayoutParams()).getSpanSize());
        }
    }

    @Test
    public void eachGridTapStartsTheScreenItsCodeNamesWithItsExtras() {
        NewMainActivity activity = launch(homeIntent()).get();
        RecyclerView grid = activity.findViewById(R.id.recycler_list);

        cell(grid, 1, R.id.rl_function_background).performClick();
        Intent pip = started(activity, MarketPIPActivity.class);
        cell(grid, 2, R.id.rl_function_background).performClick();
        Intent edit = started(activity, BeautyActivity.class);
        assertTrue(edit.getBooleanExtra("ISGETINTO", false));
        assertEquals("mainPage_btn", edit.getStringExtra("from"));
        cell(grid, 3, R.id.rl_function_background).performClick();
        started(activity, EffectArtActivity.class);
        cell(grid, 4, R.id.rl_function_background).performClick();
        assertEquals("from_main", started(activity, GalleryMainActivity.class).getStringExtra("gallery_from"));
        activity.findViewById(R.id.rl_camera).performClick();
        assertEquals("mainPage_btn", started(activity, CameraActivity.class).getStringExtra("from"));

        // The first local sticker opens its detail screen with source "local", name "Emoji" and
        // three stickers.
        cell(grid, 6, R.id.layout_sticker).performClick();
        Intent sticker = started(activity, EffectStickerDetailActivity.class);
        assertEquals("local", sticker.getStringExtra("sticker_data_from"));
        assertEquals("Emoji", sticker.getStringExtra("use_sticker"));
        assertEquals(3, sticker.getParcelableArrayListExtra("sticker_data").size());
        // The sticker row's "More" at 9 and the filters' "More" at 13 both open EffectsActivity,
        // told apart by "from" 132 and 133.
        cell(grid, 9, R.id.layout_sticker).performClick();
        Intent stickers = started(activity, EffectsActivity.class);
        assertEquals(132, stickers.getIntExtra("from", 0));
        assertEquals("main_sticker", stickers.getStringExtra("ever_from"));

        cell(grid, 11, R.id.img_filter).performClick();
        Intent filter = started(activity, EffectFilterDetailActivity.class);
        assertEquals("crayon", ((FilterItem) filter.getSerializableExtra("data")).name);
        assertEquals("main_filter", filter.getStringExtra("ever_from"));
        cell(grid, 13, R.id.img_filter).performClick();
        assertEquals(133, started(activity, EffectsActivity.class).getIntExtra("from", 0));

        // The settings icon on item 0 starts SettingsActivity and also finishes the main screen.
        cell(grid, 0, R.id.iv_setting).performClick();
        started(activity, SettingsActivity.class);
        assertTrue(activity.isFinishing());
    }

    /** The next started intent names cls, and the manifest declares it. */
    private Intent started(NewMainActivity activity, Class<?> cls) {
        // Takes the next intent from the activity's started queue, so calls must come in the order
        // the taps happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // A null from resolveActivity would mean the manifest declares no matching activity.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    @Test
    public void backOnceShowsPressAgainAndTwiceWithinTheWindowExits() throws InterruptedException {
        NewMainActivity activity = launch(homeIntent()).get();
        pressBack(activity);
        // The first back press only shows the toast.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A real 1.3 s pause outlasts the exit window, so the next press starts over with a second
        // toast.
        Thread.sleep(1300);
        pressBack(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // A press inside the window finishes the activity without showing a third toast.
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void theRateDialogShowsOnTheSecondLaunchOfAVersion() {
        ActivityController<NewMainActivity> first = launch(launcherIntent());
        // The first launcher start shows no rate dialog even after its splash has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowDialog.getLatestDialog());
        first.pause().stop().destroy();

        // The second launcher start in the same test must show the rate dialog at once.
        launch(launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying the app?", shadowOf(dialog).getTitle().toString());
    }
}
