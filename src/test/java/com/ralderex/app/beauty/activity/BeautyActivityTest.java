/*
 * Drives BeautyActivity through Robolectric the way its callers start it: a shared intent, the
 * gallery, the main grid, the sticker and filter markets, and an editing app. Each test opens the
 * editor with open(), works its tools through views found by id or by walking the tool's view
 * tree, and presses done. done waits out the apply and decodes the PNG the display now points to.
 * Pixels of that PNG are compared with the decoded original within small per-channel tolerances.
 * Saves are followed through the started activities and results that the shadow application and
 * activity record.
 */
package com.ralderex.app.beauty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lionmobi.cfilter.CFilter;
import com.ralderex.app.R;
import com.ralderex.app.common.activity.GeneralResultActivity;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.views.edit.EditFragment;
import com.ralderex.app.common.views.edit.sticker.EraserSeekBar;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.market.activity.EffectPIPActivity;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.utils.MediaFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photo editor as its callers open it, with a 200x150 photo: a colour ramp (red rising, green
 * falling from left to right) with a red block at the top left and a blue block at the bottom
 * right. The tools draw with the platform's graphics, which Robolectric runs natively.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyActivityTest {
    /**
     * The photo is 200 by 150 pixels. Pixel checks use coordinates in this space, and a quarter
     * turn swaps the two sizes.
     */
    private static final int W = 200;
    private static final int H = 150;
    /**
     * The ramp's pixels are rgb(x, 255-x, 128), so neither block colour ever occurs in it. RED
     * fills x<50, y<38, and BLUE fills x>=150, y>=112.
     */
    private static final int RED = Color.rgb(220, 40, 40);
    private static final int BLUE = Color.rgb(40, 40, 220);
    /**
     * The colour the text and shape tests expect after clicking the third swatch of a tool's
     * second row. countNear and near look for it within 40 per channel.
     */
    private static final int TOOL_RED = 0xFFE53935;

    private Application app;
    private File photo;
    /**
     * The photo decoded back from its JPEG. Expected pixels therefore carry the same compression
     * changes as the picture the editor loads, not the exact ramp values.
     */
    private Bitmap original;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the storage permissions in the shadow application before anything opens, so
        // runtime permission checks pass in every test.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        int[] pixels = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Worked examples: (10, 10) lies in the red block, (100, 75) is the ramp colour
                // rgb(100, 155, 128), and (190, 140) lies in the blue block.
                pixels[y * W + x] = x < 50 && y < 38 ? RED : x >= 150 && y >= 112 ? BLUE : Color.rgb(x, 255 - x, 128);
            }
        }
        photo = writeJpeg("photo.jpg", Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888));
        original = BitmapFactory.decodeFile(photo.getPath());
    }

    // ---- job 1: opening a picture ----

    @Test
    public void opensASentPictureAndWithoutOneTheChooserLeadsToTheGallery() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Checks that the manifest resolves the SEND intent to the editor first. setClass then
        // starts it directly with the same extras.
        assertEquals(BeautyActivity.class.getName(), app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        BeautyActivity sent = open(send.setClass(app, BeautyActivity.class));
        assertSamePicture(original, sent.getMagicImageDisplay().getBitmap());
        // shownMiddle reads the drawn screen, so this checks what is displayed and not only the
        // bitmap the display holds.
        assertNear(original.getPixel(W / 2, H / 2), shownMiddle(sent), 6);
        assertEquals(View.GONE, sent.findViewById(R.id.layout_choose_photo).getVisibility());
        // These window flags were set while the activity was being set up; both bits must be
        // present in the attributes.
        int flags = sent.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);

        // The main grid's edit button opens the editor with no picture.
        BeautyActivity a = open(new Intent(app, BeautyActivity.class).putExtra("ISGETINTO", true).putExtra("from", "mainPage_btn"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_choose_photo).getVisibility());
        // foot_blocker covers the tools while there is no picture. Clicking it gives the toast
        // that asks for one.
        click(a, R.id.foot_blocker);
        assertEquals(a.getString(R.string.please_select_picture), ShadowToast.getTextOfLatestToast());
        click(a, R.id.layout_choose_photo);
        // The choose-photo click queued a start of the gallery for result, and pickInGallery
        // answers it with the photo.
        pickInGallery(a);
        assertEquals(View.GONE, a.findViewById(R.id.layout_choose_photo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.foot_blocker).getVisibility());
        assertSamePicture(original, a.getMagicImageDisplay().getBitmap());
        assertNear(original.getPixel(W / 2, H / 2), shownMiddle(a), 6);
    }

    // ---- job 2: the ten tools, each checked in the picture it writes on done ----

    @Test
    public void stickerIsPlacedInTheMiddleAtTheOpacityOfItsAlphaBar() throws Exception {
        BeautyActivity a = open(fromGallery());
        ViewGroup tool = openTool(a, R.id.sticker_layout, R.string.sticker_text);
        // Row 1 of the sticker tool holds the sticker choices, and its first child places a
        // sticker.
        rowOf(tool, 1).getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.alpha_view).getVisibility());
        // The eraser and alpha buttons each bring up their own bar. shown() counts only visible
        // views, so a count of one means that bar alone is on screen.
        click(a, R.id.eraser_view);
        assertEquals(1, shown(tool, EraserSeekBar.class).size());
        click(a, R.id.alpha_view);
        List<SeekBar> bars = shown(tool, SeekBar.class);
        assertEquals(1, bars.size());
        // Progress 128 is expected to blend the sticker and photo half and half, as the average
        // below computes.
        bars.get(0).setProgress(128);
        Bitmap saved = done(a);
        // Half of the sticker's yellow middle over the photo.
        int under = original.getPixel(100, 75);
        assertNear(Color.rgb((Color.red(under) + 255) / 2, (Color.green(under) + 213) / 2, (Color.blue(under) + 79) / 2),
                saved.getPixel(100, 75), 12);
        // The corner pixels, far from the sticker placed in the middle, must stay as they were.
        assertUnchanged(saved, 5, 5);
        assertUnchanged(saved, 195, 145);
    }

    @Test
    public void adjustBrightensBySeekBar() throws Exception {
        BeautyActivity a = open(fromGallery());
        // Progress 150 is expected to add 50 to each channel. For the middle pixel, about rgb(100,
        // 155, 128), that gives about (150, 205, 178).
        shown(openTool(a, R.id.adjust_layout, R.string.adjust_text), SeekBar.class).get(0).setProgress(150);
        Bitmap saved = done(a);
        int before = original.getPixel(100, 75);
        assertNear(Color.rgb(Color.red(before) + 50, Color.green(before) + 50, Color.blue(before) + 50), saved.getPixel(100, 75), 6);
        // The screen shows the applied result as well as the saved file.
        assertNear(saved.getPixel(100, 75), shownMiddle(a), 6);
    }

    @Test
    public void sketchFilterTurnsThePictureIntoGreyPencil() throws Exception {
        BeautyActivity a = open(fromGallery());
        // The filter is found by the text on its visible button. button() throws if no visible
        // button has that text.
        button(openTool(a, R.id.filter_layout, R.string.filter_text), "sketch").performClick();
        Bitmap saved = done(a);
        // Samples the red block, the ramp, the blue block, and (50, 38), which lies just outside
        // the red block's corner.
        for (int[] p : new int[][]{{20, 20}, {100, 75}, {175, 130}, {50, 38}}) {
            assertGrey(saved.getPixel(p[0], p[1]));
        }
        // Flat parts become paper white, the red block's edge a pencil line.
        assertTrue(Color.red(saved.getPixel(20, 20)) > 240);
        // Scans x 44 to 55 across the red block's right edge at x=50 and keeps the lowest red
        // channel. A value under 230 shows a drawn line, while the flat area at (20, 20) stays
        // above 240.
        int line = 255;
        for (int x = 44; x < 56; x++) {
            line = Math.min(line, Color.red(saved.getPixel(x, 20)));
        }
        assertTrue(line < 230);
    }

    @Test
    public void cropCutsTheMiddleSquare() throws Exception {
        BeautyActivity a = open(fromGallery());
        // The 1:1 button of the crop tool picks a square cut.
        button(openTool(a, R.id.crop_layout, R.string.crop_text), "1:1").performClick();
        Bitmap saved = done(a);
        // The square's side is H = 150, so it starts (200-150)/2 = 25 pixels in. Saved (0, 0)
        // matches original (25, 0), and saved (149, 149) matches original (174, 149).
        assertEquals(H, saved.getWidth());
        assertEquals(H, saved.getHeight());
        for (int[] p : new int[][]{{0, 0}, {30, 20}, {74, 74}, {149, 149}}) {
            assertNear(original.getPixel(p[0] + 25, p[1]), saved.getPixel(p[0], p[1]), 2);
        }
    }

    @Test
    public void mosaicPixelatesWhereTheFingerPassed() throws Exception {
        BeautyActivity a = open(fromGallery());
        ViewGroup tool = openTool(a, R.id.mosaic_layout, R.string.mosaic_text);
        // Sets the mosaic bar to 100 before painting. The drag then runs along row y=75 from x 40
        // to 160.
        shown(tool, SeekBar.class).get(0).setProgress(100);
        drag(tool, 40, 75, 80, 75, 120, 75, 160, 75);
        Bitmap saved = done(a);
        // sameNeighbours looks at 80 adjacent pairs on row 75. The ramp changes at every pixel, so
        // the original has few equal pairs, while mosaic blocks make over 60 of them equal.
        assertTrue(sameNeighbours(saved) > 60);
        assertTrue(sameNeighbours(original) < 20);
        // Row 20 lies away from the finger's path.
        assertUnchanged(saved, 100, 20);
    }

    @Test
    public void textIsWrittenInTheMiddleInTheChosenColour() throws Exception {
        BeautyActivity a = open(fromGallery());
        ViewGroup tool = openTool(a, R.id.text_layout, R.string.character_text);
        // setText on the tool's first visible EditText supplies the words. The third swatch of row
        // 1 picks the colour.
        shown(tool, EditText.class).get(0).setText("Hi");
        rowOf(tool, 1).getChildAt(2).performClick();
        Bitmap saved = done(a);
        // The middle of the original holds none of this red, so every match found there must come
        // from the drawn text.
        assertTrue(countNear(saved, TOOL_RED) > 20);
        assertEquals(0, countNear(original, TOOL_RED));
        // The bottom left corner is away from the centred text.
        assertUnchanged(saved, 5, 140);
    }

    @Test
    public void doodleDrawsTheFingersLineInTheChosenColour() throws Exception {
        BeautyActivity a = open(fromGallery());
        ViewGroup tool = openTool(a, R.id.doodle_layout, R.string.doodle_text);
        // Clicks the fifth swatch of the tool's first row. The checks below expect it to draw in
        // 0xFF43A047.
        rowOf(tool, 0).getChildAt(4).performClick();
        // The line runs along y=100 from x 20 to 180. (30, 100) near its start and (100, 100) in
        // its middle are both checked.
        drag(tool, 20, 100, 100, 100, 180, 100);
        Bitmap saved = done(a);
        assertNear(0xFF43A047, saved.getPixel(100, 100), 8);
        assertNear(0xFF43A047, saved.getPixel(30, 100), 8);
        // Row 20 lies away from the line.
        assertUnchanged(saved, 100, 20);
    }

    @Test
    public void rotateTurnsThePictureAQuarterClockwise() throws Exception {
        BeautyActivity a = open(fromGallery());
        // The saved picture is H wide and W high.
        Bitmap saved = rotateAndApply(a);
        assertEquals(H, saved.getWidth());
        assertEquals(W, saved.getHeight());
        for (int[] p : new int[][]{{10, 10}, {100, 75}, {190, 140}, {0, 149}}) {
            // A clockwise quarter turn maps original (x, y) to (H-1-y, x). For example, (10, 10)
            // lands on (139, 10) and (0, 149) lands on (0, 0).
            assertNear(original.getPixel(p[0], p[1]), saved.getPixel(H - 1 - p[1], p[0]), 2);
        }
    }

    @Test
    public void perspectiveStretchesTheFarSide() throws Exception {
        BeautyActivity a = open(fromGallery());
        // Moves the perspective bar to 100 and applies it. The output keeps the 200 by 150 size.
        shown(openTool(a, R.id.ladder_change_layout, R.string.edit_perspective), SeekBar.class).get(0).setProgress(100);
        Bitmap saved = done(a);
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        // The left edge stays; the right edge is pulled taller, pushing the blue block down and out.
        assertNear(RED, saved.getPixel(2, 2), 16);
        // (190, 116) lies just inside the blue block's top edge at y=112 in the original. Its
        // change below therefore shows the block has moved.
        assertNear(BLUE, original.getPixel(190, 116), 16);
        assertFalse(near(BLUE, saved.getPixel(190, 116), 40));
    }

    @Test
    public void shapeOutlineIsDrawnAndItsEraserRubsPartOut() throws Exception {
        BeautyActivity a = open(fromGallery());
        ViewGroup tool = openTool(a, R.id.shape_layout, R.string.shape_text);
        // The third choice of row 1 picks the shape, drawn in TOOL_RED.
        rowOf(tool, 1).getChildAt(2).performClick();
        // Dragging from (40, 40) through the middle to (160, 110) sets the outline's box. The
        // checks below find its top edge at y=40 and its left edge at x=40.
        drag(tool, 40, 40, 100, 75, 160, 110);
        assertEquals(View.VISIBLE, a.findViewById(R.id.eraser_view).getVisibility());
        click(a, R.id.eraser_view);
        assertEquals(1, shown(tool, EraserSeekBar.class).size());
        // With the eraser on, this short stroke down the left edge from y 70 to 80 rubs out the
        // outline there, so (40, 75) shows the photo again.
        drag(tool, 40, 70, 40, 80);
        Bitmap saved = done(a);
        assertTrue(near(TOOL_RED, saved.getPixel(100, 40), 40));
        assertTrue(near(TOOL_RED, saved.getPixel(40, 55), 40));
        assertUnchanged(saved, 40, 75);
        // The middle keeps the photo, which shows the shape is an outline and not filled.
        assertUnchanged(saved, 100, 75);
    }

    @Test
    public void resetAndBackCloseAToolAndKeepThePictureSoLeavingDoesNotAsk() throws Exception {
        BeautyActivity a = open(fromGallery());
        Bitmap before = a.getMagicImageDisplay().getBitmap();
        shown(openTool(a, R.id.adjust_layout, R.string.adjust_text), SeekBar.class).get(0).setProgress(190);
        // With a tool open, reset closes it. The container empties and the title goes back to the
        // editor's own.
        click(a, R.id.reset_view);
        ViewGroup container = a.findViewById(R.id.image_edit_fragment_container);
        assertEquals(0, container.getChildCount());
        assertEquals(a.getString(R.string.beauty_text), text(a, R.id.edit_type_text));

        // A back press with a tool open closes it as well. assertSame proves the display still
        // holds the very bitmap from before, so neither the adjust change nor the doodle was
        // applied.
        drag(openTool(a, R.id.doodle_layout, R.string.doodle_text), 20, 100, 180, 100);
        backKey(a);
        assertEquals(0, container.getChildCount());
        assertSame(before, a.getMagicImageDisplay().getBitmap());
        assertEquals(Uri.fromFile(photo), a.getMagicImageDisplay().getmOriginBitmapUri());

        // With nothing applied, the next back press leaves without the unsaved-changes dialog.
        backKey(a);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aWholeBackPressWithoutChangesLeavesOnce() throws Exception {
        BeautyActivity a = open(fromGallery());
        // Opening the editor alone starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Sends both the press and the release. The two getNextStartedActivity calls after it
        // check that leaving starts exactly one activity: the first finds one and the second finds
        // none.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(a.isFinishing());
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- job 3: effects handed over by the markets ----

    @Test
    public void marketStickerIsOfferedAfterTheGalleryPickAndSavedOnDone() throws Exception {
        // A 64 by 64 magenta PNG named 1.png goes in a folder whose name carries the id 7 passed
        // below as use_sticker_id.
        File folder = new File(MediaFileUtils.getFilesDirForSticker(app), "sticker_id7");
        folder.mkdirs();
        Bitmap magenta = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        magenta.eraseColor(Color.MAGENTA);
        FileOutputStream out = new FileOutputStream(new File(folder, "1.png"));
        magenta.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // As the sticker market's detail screen starts the editor for a downloaded pack.
        BeautyActivity a = open(new Intent(app, BeautyActivity.class).putExtra("ISGETINTO", true)
                .putExtra("from", "main_sticker").putExtra("use_sticker", "pack").putExtra("use_sticker_id", 7)
                .putExtra("beauty_type", "sticker"));
        // This entry starts the gallery first. After the pick, the sticker tool is open without
        // any click.
        pickInGallery(a);
        assertEquals(a.getString(R.string.sticker_text), text(a, R.id.edit_type_text));
        LinearLayout stickers = rowOf((ViewGroup) ((ViewGroup) a.findViewById(R.id.image_edit_fragment_container)).getChildAt(0), 1);
        // The single file in the folder gives the single sticker offered.
        assertEquals(1, stickers.getChildCount());
        stickers.getChildAt(0).performClick();
        click(a, R.id.done_view);
        // The magenta sticker covers the picture's middle in the saved result.
        assertNear(Color.MAGENTA, picture(awaitResultScreen(a)).getPixel(100, 75), 4);
    }

    @Test
    public void marketFilterIsAppliedToTheHandedPictureAndSavedOnDone() throws Exception {
        // As the filter market's detail screen starts the editor from the main filter entry.
        BeautyActivity a = open(new Intent(app, BeautyActivity.class).putExtra("beauty_type", "filter")
                .putExtra("apply_type", "blackcat").putExtra("showEffectInters", true)
                .putExtra("ever_from", "main_filter").putExtra("beauty_input_uri", Uri.fromFile(photo)));
        assertEquals(a.getString(R.string.filter_text), text(a, R.id.edit_type_text));
        click(a, R.id.done_view);
        // The blackcat filter is expected to leave greys. The check uses (20, 20), in the red
        // block, where colour is strongest.
        assertGrey(picture(awaitResultScreen(a)).getPixel(20, 20));
    }

    // ---- job 4: retouch and picture-in-picture ----

    @Test
    public void retouchTakesThePictureAndGivesItBackAndPipOpensTheFrameEditorWithIt() throws Exception {
        BeautyActivity a = open(fromGallery());
        click(a, R.id.retouch_layout);
        ShadowActivity.IntentForResult retouch = shadowOf(a).getNextStartedActivityForResult();
        // Retouching starts FaceBeautyActivity for result, with the current picture's URI as data
        // and 10 in the from extra.
        assertEquals(FaceBeautyActivity.class.getName(), retouch.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), retouch.intent.getData());
        assertEquals(10, retouch.intent.getIntExtra("from", 0));
        Bitmap blue = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        blue.eraseColor(BLUE);
        Uri retouched = Uri.fromFile(writeJpeg("retouched.jpg", blue));
        // Answers with an all-blue picture. The display must take both its URI and its pixels.
        shadowOf(a).receiveResult(retouch.intent, Activity.RESULT_OK, new Intent().setData(retouched));
        idle();
        assertEquals(retouched, a.getMagicImageDisplay().getmOriginBitmapUri());
        assertNear(BLUE, a.getMagicImageDisplay().getBitmap().getPixel(20, 20), 4);

        // PIP passes the picture through UriStash and not in the intent, marks this with stashUri,
        // and then finishes the editor.
        click(a, R.id.pip_layout);
        Intent pip = shadowOf(a).getNextStartedActivity();
        assertEquals(EffectPIPActivity.class.getName(), pip.getComponent().getClassName());
        assertEquals("beauty", pip.getStringExtra("from"));
        assertTrue(pip.getBooleanExtra("stashUri", false));
        assertEquals(retouched, UriStash.retrieve());
        assertTrue(a.isFinishing());
    }

    // ---- job 5: saving, by caller, and leaving with unsaved changes ----

    @Test
    public void leavingWithAnAppliedEditAsksThenDiscardsOrSavesToTheResultScreen() throws Exception {
        BeautyActivity a = open(fromGallery());
        // One applied rotation counts as a change that leaving must ask about.
        rotateAndApply(a);
        // With no tool open, reset is the way back.
        click(a, R.id.reset_view);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.sure_to_change), shadowOf(dialog).getMessage().toString());
        // The negative button discards: the editor finishes and no result screen starts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertNoResultScreen();

        BeautyActivity b = open(fromGallery());
        rotateAndApply(b);
        backKey(b);
        // The positive button saves, and the editor then leaves for the result screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent shown = awaitResultScreen(b);
        assertEquals(GeneralResultActivity.ResultType.EDIT, shown.getSerializableExtra("result_type"));
        // Builds the result screen from the very intent the editor started, so it loads the saved
        // picture.
        ImageView view = Robolectric.buildActivity(GeneralResultActivity.class, shown).setup().get().findViewById(R.id.iv_result);
        // The screen's next frame, which Glide waits for to learn the view's size.
        view.getViewTreeObserver().dispatchOnPreDraw();
        // Up to 2000 rounds of 5 ms, pumping the main looper so Glide's callbacks can run on it.
        for (int i = 0; i < 2000 && view.getDrawable() == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        // Fitted to the view, in the turned picture's proportions.
        assertEquals(H / (double) W, view.getDrawable().getIntrinsicWidth() / (double) view.getDrawable().getIntrinsicHeight(), 0.01);
    }

    @Test
    public void saveGoesBackToAnEditingAppOrTheGridInsteadOfTheResultScreen() throws Exception {
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(photo), "image/jpeg");
        // Like the SEND case, the manifest must resolve ACTION_EDIT to the editor before it is
        // started directly.
        assertEquals(BeautyActivity.class.getName(), app.getPackageManager().queryIntentActivities(edit, 0).get(0).activityInfo.name);
        BeautyActivity a = open(edit.setClass(app, BeautyActivity.class));
        rotateAndApply(a);
        click(a, R.id.done_view);
        // The saving dialog stays for at least five seconds of real time.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // An editing caller gets the saved PNG back as result data. Its height equals W = 200
        // because the picture was turned.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Uri back = shadowOf(a).getResultIntent().getData();
        assertTrue(back.getPath().endsWith(".png"));
        assertEquals(W, BitmapFactory.decodeFile(back.getPath()).getHeight());
        assertNoResultScreen();

        // gridFrom marks a start from the grid. The save button then reads confirm, and done
        // returns the picture in grid_uri without the saving wait.
        BeautyActivity grid = open(new Intent(app, BeautyActivity.class).putExtra("gridFrom", "from_grid")
                .putExtra("beauty_input_uri", Uri.fromFile(photo)));
        assertEquals(grid.getString(R.string.confirm_text), text(grid, R.id.save_share_text));
        rotateAndApply(grid);
        click(grid, R.id.done_view);
        assertTrue(grid.isFinishing());
        Uri gridUri = shadowOf(grid).getResultIntent().getParcelableExtra("grid_uri");
        assertEquals(W, BitmapFactory.decodeFile(gridUri.getPath()).getHeight());
        assertNoResultScreen();
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndKeepsTheEditorOpen() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // A file where the gallery folder should be: no picture can be written.
        assertTrue(new File(dcim, "Camera").createNewFile());
        BeautyActivity a = open(fromGallery());
        rotateAndApply(a);
        click(a, R.id.done_view);
        // The saving dialog stays for at least five seconds of real time.
        for (int i = 0; i < 100 && a.loadingDialog.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The failure shows the oops toast, leaves the editor open and starts no result screen.
        assertEquals(a.getString(R.string.oops), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNoResultScreen();
    }

    // ---- job 6: filter names for the filter library ----

    @Test
    public void filterLibraryGetsTheNamesOfTheCachedCatalogue() throws Exception {
        // Clears CFilter's static marketFilterCodes by reflection, so the list read at the end
        // must come from opening the editor here.
        Field codes = CFilter.class.getDeclaredField("marketFilterCodes");
        codes.setAccessible(true);
        codes.set(null, null);
        // Fields of one catalogue item, shared by both filters below; only type_name differs
        // between them.
        String item = "\"thum_img\":\"t\",\"lq_img1\":\"a\",\"lq_img2\":\"b\",\"hq_img1\":\"c\",\"hq_img2\":\"d\","
                + "\"filter_file\":\"f\",\"description_file\":\"g\",\"weight\":1";
        // Stores a cached catalogue in the local-stat preferences: one entry of market_type 3, and
        // one of market_type 2 holding two filters. The server and current versions are set equal,
        // and commit writes everything before the editor opens.
        PreferenceUtils.getLocalStatShared(app).edit()
                .putString("filter_market_data", "[{\"market_type\":3},{\"market_type\":2,\"main_category\":[{"
                        + "\"main_category_name\":\"Film\",\"main_weight\":1,\"category_list\":["
                        + "{\"type_name\":\"blackcat.filter\"," + item + "},{\"type_name\":\"warmsun.filter\"," + item + "}]}]}]")
                .putString("server_market_version", "5").putString("current_filter_market_version", "5").commit();
        open(fromGallery());
        // Opening the editor gives the filter library the type names of the market_type 2 entry,
        // in catalogue order.
        assertEquals(Arrays.asList("blackcat.filter", "warmsun.filter"), codes.get(null));
    }

    // ---- helpers ----

    /** As the gallery's "edit" starts the editor. */
    private Intent fromGallery() {
        // The photo's file URI goes in beauty_input_uri, so the editor opens with the picture
        // already loaded.
        return new Intent(app, BeautyActivity.class).putExtra("from", "gallery_folder_detail")
                .putExtra("beauty_input_uri", Uri.fromFile(photo));
    }

    private File writeJpeg(String name, Bitmap bitmap) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 keeps the JPEG loss small. Pixels still drift slightly, which is why the
        // checks use tolerances.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    private static BeautyActivity open(Intent intent) {
        // setup() runs the activity through creation and resume and makes it visible, so views are
        // laid out with sizes before the tests measure them.
        BeautyActivity a = Robolectric.buildActivity(BeautyActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The gallery, started for result 1, hands back the photo the user picked. */
    private void pickInGallery(BeautyActivity a) {
        // Takes the next start-for-result off the shadow's queue, which must be the gallery's
        // pick. Any earlier start would fail the class check.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GalleryMainActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("BeautyActivity", pick.intent.getStringExtra("gallery_from"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    /** Runs the main thread on past the title bar's animation. */
    private static void idle() {
        // Moves the paused main looper's clock on by 500 ms and runs every task due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void click(Activity a, int id) {
        // idle() after the click lets any posted work and animation from the click finish before
        // the next check.
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void backKey(Activity a) {
        // The key's release goes to the dialog that may open, so only the press reaches the editor.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Opens a tool by its button; the title names it, and its view covers the picture. */
    private static ViewGroup openTool(BeautyActivity a, int buttonId, int titleRes) {
        // The click must change the title to the tool's name. The container's top must equal the
        // picture area's top on screen. Child 0 of the container is the tool's own root view.
        click(a, buttonId);
        assertEquals(a.getString(titleRes), text(a, R.id.edit_type_text));
        ViewGroup container = a.findViewById(R.id.image_edit_fragment_container);
        int[] tool = new int[2];
        int[] picture = new int[2];
        container.getLocationOnScreen(tool);
        a.findViewById(R.id.glsurfaceview_image).getLocationOnScreen(picture);
        assertEquals(picture[1], tool[1]);
        return (ViewGroup) container.getChildAt(0);
    }

    /** The row of buttons at index i of a tool's controls (below its preview), inside any scroller. */
    private static LinearLayout rowOf(ViewGroup tool, int i) {
        // Child 1 of the tool is its controls. Rows wrapped in scroll views are unwrapped by
        // following first children until a LinearLayout is reached. If a view that is not a
        // ViewGroup comes first, the cast throws.
        View row = ((ViewGroup) tool.getChildAt(1)).getChildAt(i);
        while (!(row instanceof LinearLayout)) {
            row = ((ViewGroup) row).getChildAt(0);
        }
        return (LinearLayout) row;
    }

    /**
     * A finger put down on the first point, moved through the others and lifted; points are
     * picture pixels. The preview is drawn first, as the screen does, which fits the picture in.
     */
    private static void drag(ViewGroup tool, float... xy) {
        // The tool's first child is its preview, which receives the touches.
        EditFragment.PictureView view = (EditFragment.PictureView) tool.getChildAt(0);
        // The bitmap is thrown away; drawing is done only for the view to work out its fit, which
        // scale() then reports.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float s = view.scale();
        // Offsets centre the scaled picture in the view. Worked: in a 400 by 400 view with scale
        // 2, the picture is 400 by 300, so ox = 0 and oy = (400-300)/2 = 50.
        float ox = (view.getWidth() - W * s) / 2f;
        float oy = (view.getHeight() - H * s) / 2f;
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        // n points give n+1 events 10 ms apart: DOWN at the first point, MOVE through the rest,
        // and UP repeating the last point because k is clamped to n-1. Two points, for example,
        // give DOWN, MOVE, UP. At least one point is needed, and a trailing odd value is ignored.
        for (int i = 0; i <= n; i++) {
            int k = Math.min(i, n - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, ox + xy[2 * k] * s, oy + xy[2 * k + 1] * s, 0));
        }
        idle();
    }

    private static Button button(View root, String label) {
        // The first visible button whose text equals the label wins, in the layout's pre-order.
        for (Button b : shown(root, Button.class)) {
            if (label.equals(b.getText().toString())) {
                return b;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * A depth-first walk over visible views only: a hidden group hides all of its descendants,
     * even those marked visible. The root counts if it matches, and results come in layout order,
     * so get(0) is the first one.
     */
    private static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(shown(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Presses done in an open tool and waits while it applies the edit in the background; returns
     * the picture it wrote, which the display now holds and a save reads.
     */
    private static Bitmap done(BeautyActivity a) throws Exception {
        click(a, R.id.done_view);
        // Up to 2000 polls of 5 ms real time, pumping the looper each time, while the loading
        // dialog shows. The title check after the loop fails if the apply has not finished by
        // then.
        for (int i = 0; i < 2000 && a.loadingDialog.isShowing(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(R.string.beauty_text), text(a, R.id.edit_type_text));
        // The display's origin URI now names the written PNG, and that file is what gets decoded
        // and returned.
        Uri written = a.getMagicImageDisplay().getmOriginBitmapUri();
        assertTrue(written.getPath().endsWith(".png"));
        return BitmapFactory.decodeFile(written.getPath());
    }

    /** A screenshot of the editor, read in the middle of its picture area: the picture's middle. */
    private static int shownMiddle(BeautyActivity a) {
        // Draws the whole window into a bitmap and reads it at the centre of glsurfaceview_image.
        // Window coordinates are used to match the decor view's own drawing.
        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        View area = a.findViewById(R.id.glsurfaceview_image);
        int[] at = new int[2];
        area.getLocationInWindow(at);
        return shot.getPixel(at[0] + area.getWidth() / 2, at[1] + area.getHeight() / 2);
    }

    private static Bitmap rotateAndApply(BeautyActivity a) throws Exception {
        // Its controls are one row: turn left, turn right, flip across, flip down.
        ((ViewGroup) openTool(a, R.id.flip_rotate_layout, R.string.flip_rotate_text).getChildAt(1)).getChildAt(1).performClick();
        return done(a);
    }

    /** Waits for the editor to leave for the result screen, which it starts with the saved picture. */
    private Intent awaitResultScreen(BeautyActivity a) throws Exception {
        // The saving dialog stays for at least five seconds of real time.
        for (int i = 0; i < 100; i++) {
            // Each round drains every queued start and returns the first result screen. Other
            // starts are dropped, so later checks no longer see them. Between rounds, 100 ms of
            // real time and 1 s of looper time pass, for up to 100 rounds.
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (GeneralResultActivity.class.getName().equals(next.getComponent().getClassName())) {
                    assertTrue(a.isFinishing());
                    return next;
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        throw new AssertionError("no result screen");
    }

    private static Bitmap picture(Intent resultScreen) throws Exception {
        // The result screen gets the saved picture through the image_uri extra, and it must be a
        // PNG.
        Uri uri = resultScreen.getParcelableExtra("image_uri");
        assertTrue(uri.getPath().endsWith(".png"));
        return BitmapFactory.decodeFile(uri.getPath());
    }

    private void assertNoResultScreen() {
        Intent next;
        // Drains the whole queue, so every start, whether a result screen or not, is used up here.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(GeneralResultActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    private void assertUnchanged(Bitmap saved, int x, int y) {
        // Tolerance 2 allows for rounding when the editor reloads and rewrites the picture.
        assertNear(original.getPixel(x, y), saved.getPixel(x, y), 2);
    }

    private static void assertSamePicture(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        // The three points sample the red block, the ramp's middle and the blue block.
        for (int[] p : new int[][]{{10, 10}, {100, 75}, {190, 140}}) {
            assertNear(expected.getPixel(p[0], p[1]), actual.getPixel(p[0], p[1]), 2);
        }
    }

    private static void assertGrey(int c) {
        // Grey means green and blue each within 3 of the red channel.
        assertNear(Color.rgb(Color.red(c), Color.red(c), Color.red(c)), c, 3);
    }

    private static boolean near(int expected, int actual, int tolerance) {
        // Alpha is ignored; each of red, green and blue must lie within the tolerance on its own.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    private static void assertNear(int expected, int actual, int tolerance) {
        // On failure the message prints both colours as eight-digit ARGB hex.
        assertTrue(String.format("expected #%08x, was #%08x", expected, actual), near(expected, actual, tolerance));
    }

    /** Neighbours of equal colour along the middle row, between x 60 and 140. */
    private static int sameNeighbours(Bitmap b) {
        int same = 0;
        // 80 pairs, from (60, 61) up to (139, 140), so the count runs from 0 to 80.
        for (int x = 60; x < 140; x++) {
            same += b.getPixel(x, 75) == b.getPixel(x + 1, 75) ? 1 : 0;
        }
        return same;
    }

    /** Pixels near the colour in the middle of the picture. */
    private static int countNear(Bitmap b, int color) {
        int count = 0;
        // A 40 by 30 box of 1200 pixels around the centre (100, 75), matched within 40 per
        // channel.
        for (int y = 60; y < 90; y++) {
            for (int x = 80; x < 120; x++) {
                count += near(color, b.getPixel(x, y), 40) ? 1 : 0;
            }
        }
        return count;
    }
}
