/*
 * Robolectric tests with native graphics that drive the face retouch screen the way a user would,
 * through clicks, seek bars and synthetic touch strokes, and then measure the pixels that result.
 * Each test builds a grainy skin-toned picture, writes it as a PNG to the cache and launches the
 * activity from the intent that its start method posts. Results are read either from the surface
 * view's background drawable or from the PNG handed to the preview screen or returned to the
 * caller. A tool must be closed with done and the main panel must reappear before the next tool is
 * opened. Checks compare before and after values rather than exact colours.
 */
package com.ralderex.app.beauty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ralderex.app.R;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.beauty.render2.ColorPresets;
import com.ralderex.app.common.views.HairGuideDialog;
import com.ralderex.app.main.newgallery.GalleryMain2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.StickerPhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The face retouch screen's tools, driven as the user drives them; the effects need real drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceBeautyActivityTest {

    /**
     * Width and height of every test picture; shown draws at this size, and changedRun scans a
     * window of SIZE / 4 = 30 rows on either side of y.
     */
    private static final int SIZE = 120;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oneKeyBeautyChangesThePictureMoreAtHigherLevels() throws Exception {
        Bitmap original = picture();
        FaceBeautyActivity a = launchFromCamera(original);
        Bitmap before = shown(a);
        click(a, R.id.btn_one_key_beauty);
        click(a, R.id.beauty_level_mind);
        // Every level is measured against the untouched picture rather than against the previous
        // level, so the amount of change must rise strictly from mild to natural to perfect.
        double mild = diff(before, shown(a));
        click(a, R.id.beauty_level_natural);
        double natural = diff(before, shown(a));
        click(a, R.id.beauty_level_perfect);
        double perfect = diff(before, shown(a));
        assertTrue(mild + " " + natural + " " + perfect, 0 < mild && mild < natural && natural < perfect);
        click(a, R.id.done_view);
        // The main panel comes back asynchronously, so the test polls for it before pressing done
        // again.
        waitForMainPanel(a);

        Bitmap saved = doneAndSave(a);
        // The original's mean luma is about 151, because the grain averages out around (190, 140,
        // 110); saving must lift it by more than 10.
        assertTrue(brightness(saved) > brightness(original) + 10);
        // The original grain is roughly 7, the mean gap between two independent offsets in
        // -10..10, so the saved picture must fall below about 4.9.
        assertTrue(grain(saved) < grain(original) * 0.7);
    }

    @Test
    public void lipstickAndHairColourTheBrushedAreaAndTheHairGuideShowsOnce() throws Exception {
        Bitmap original = picture();
        FaceBeautyActivity a = launchFromCamera(original);
        click(a, R.id.btn_hair);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof HairGuideDialog && guide.isShowing());
        // The guide's own button dismisses it; the hair colour list is checked only after that.
        guide.findViewById(R.id.btn_know).performClick();
        idle();
        assertFalse(guide.isShowing());
        // One list item per hair preset, and pickColour relies on the list order matching the
        // enum's ordinal order.
        assertEquals(ColorPresets.HairColor.values().length, colourList(a).getAdapter().getItemCount());
        ColorPresets.HairColor hair = ColorPresets.HairColor.BLUE;
        pickColour(a, hair.ordinal());
        // Coordinates are picture pixels; paint maps them onto the surface view through fit.
        paint(a, 20, 30, 100, 30);
        click(a, R.id.done_view);
        waitForMainPanel(a);

        click(a, R.id.btn_lip);
        assertEquals(ColorPresets.LipstickColor.values().length, colourList(a).getAdapter().getItemCount());
        // No colour is picked here, so the stroke uses the first lipstick preset, which is the
        // colour measured further down.
        paint(a, 20, 90, 100, 90);
        click(a, R.id.done_view);
        waitForMainPanel(a);
        click(a, R.id.btn_hair);
        // Reopening hair leaves the same dialog object as the latest one, so no second guide was
        // shown.
        assertTrue(ShadowDialog.getLatestDialog() == guide);
        click(a, R.id.reset_view);

        Bitmap saved = doneAndSave(a);
        int lipstick = ColorPresets.LipstickColor.values()[0].getColor();
        // Hue is sampled at the middle of each stroke and must move at least 40 percent closer to
        // the chosen colour.
        assertTrue(hueDistance(saved, 60, 30, hair.getColor()) < hueDistance(original, 60, 30, hair.getColor()) * 0.6);
        assertTrue(hueDistance(saved, 60, 90, lipstick) < hueDistance(original, 60, 90, lipstick) * 0.6);
        // (60, 60) lies midway between the strokes on rows 30 and 90, so it must survive both
        // tools bit for bit.
        assertEquals(original.getPixel(60, 60), saved.getPixel(60, 60));
    }

    @Test
    public void whiteningAndSmoothingFollowTheBarAndDoneRendersThem() throws Exception {
        Bitmap original = picture();
        FaceBeautyActivity a = launchFromCamera(original);
        click(a, R.id.btn_whitening);
        Bitmap before = shown(a);
        slide(a, 0.5f);
        Bitmap half = shown(a);
        slide(a, 1f);
        // Each slide is measured against the previous state, so whitening must grow with the bar
        // and not only switch on.
        assertTrue(brightness(half) > brightness(before) + 5);
        assertTrue(brightness(shown(a)) > brightness(half) + 5);
        click(a, R.id.done_view);
        waitForMainPanel(a);
        Bitmap whitened = shown(a);

        click(a, R.id.btn_dermabrasion);
        slide(a, 1f);
        assertTrue(grain(shown(a)) < grain(whitened) * 0.7);
        // Smoothing must cut the grain while leaving mean luma within 2 of the whitened picture.
        assertEquals(brightness(whitened), brightness(shown(a)), 2);
        click(a, R.id.done_view);
        waitForMainPanel(a);

        Bitmap saved = doneAndSave(a);
        assertTrue(brightness(saved) > brightness(original) + 20);
        assertTrue(grain(saved) < grain(original) * 0.4);
    }

    @Test
    public void toothWhiteningBrushesAndErasesWhiteness() throws Exception {
        Bitmap original = picture();
        FaceBeautyActivity a = launchFromCamera(original);
        click(a, R.id.btn_tooth_whitening);
        SeekBar size = (SeekBar) a.findViewById(R.id.tw_seekbar);
        size.setProgress(50);
        // A full-width stroke along row 60 at the middle brush size.
        paint(a, 10, 60, 110, 60);
        // A wider eraser over the right half.
        click(a, R.id.whiten_eraser_view);
        size.setProgress(100);
        // Erases from x 60 onwards, so the left half keeps the whitening and the right half loses
        // it.
        paint(a, 60, 60, 115, 60);
        click(a, R.id.done_view);
        waitForMainPanel(a);

        Bitmap saved = doneAndSave(a);
        // The original's yellowness is exactly 80 everywhere, because the grain shifts all
        // channels equally, so the whitened point must fall below 50.
        assertTrue(yellowness(saved, 30, 60) < yellowness(original, 30, 60) - 30);
        assertTrue(luma(saved.getPixel(30, 60)) > luma(original.getPixel(30, 60)) + 10);
        // (90, 60) was erased and (30, 5) was never brushed; both must match the original exactly.
        assertEquals(original.getPixel(90, 60), saved.getPixel(90, 60));
        assertEquals(original.getPixel(30, 5), saved.getPixel(30, 5));
    }

    @Test
    public void eyeColourStickerIsPlacedFadedErasedAndSavedIntoThePicture() throws Exception {
        Bitmap original = picture();
        FaceBeautyActivity a = launchFromCamera(original);
        StickerPhotoView stickerView = addEyeSticker(a);

        // A tap on the focused sticker opens its opacity bar; then the eraser wipes its middle row.
        // Points on the 128-pixel iris ring (radius 18 to 56) where the view shows them.
        float[] ring = {64, 32, 19, 64, 0, 64, 128, 64};
        // mapPoints overwrites the array in place, so from here on ring holds view coordinates.
        stickerView.getCurrentSticker().getMatrix().mapPoints(ring);
        // A drag with no movement acts as a tap on the sticker.
        drag(stickerView, ring[0], ring[1], ring[0], ring[1]);
        ((SeekBar) a.findViewById(R.id.sticker_alpha_seek_bar)).setProgress(155);
        click(a, R.id.eraser_view);
        assertEquals(View.VISIBLE, a.findViewById(R.id.eraser_soft_hard_ly).getVisibility());
        // Wipes the entire middle row of the sticker from one edge to the other.
        drag(stickerView, ring[4], ring[5], ring[6], ring[7]);
        View undo = a.findViewById(R.id.btn_undo);
        View redo = a.findViewById(R.id.btn_recover);
        // A single erase stroke enables undo while redo stays off; undo then redo must swap and
        // restore those states.
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        click(a, R.id.btn_undo);
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        click(a, R.id.btn_recover);
        assertTrue(undo.isEnabled());
        click(a, R.id.done_view);
        // The first done leaves the sticker view visible; only the second done closes the eye tool
        // and hides it.
        assertEquals(View.VISIBLE, stickerView.getVisibility());
        click(a, R.id.done_view);
        waitFor(() -> stickerView.getVisibility() == View.GONE);

        Bitmap saved = doneAndSave(a);
        // View points are mapped back to picture pixels so that they can be looked up in the saved
        // PNG.
        int[] rowAbove = toPicture(a, ring[0], ring[1]);
        int[] erasedRow = toPicture(a, ring[2], ring[3]);
        // Blueness of the original is always -80, so this is purely the blue the sticker added at
        // that point.
        int blueAbove = blueness(saved.getPixel(rowAbove[0], rowAbove[1])) - blueness(original.getPixel(rowAbove[0], rowAbove[1]));
        // Blue at the sticker's 110/255 opacity, faded to 100/255: about 0.17 of the way.
        assertTrue("blue " + blueAbove, blueAbove > 25 && blueAbove < 75);
        // The erased row must carry none of the sticker.
        assertEquals(original.getPixel(erasedRow[0], erasedRow[1]), saved.getPixel(erasedRow[0], erasedRow[1]));
    }

    @Test
    public void editorGetsThePngBackAfterTheExitQuestion() throws Exception {
        Bitmap original = picture();
        // As BeautyActivity opens it for a result.
        Intent intent = new Intent(app, FaceBeautyActivity.class).setData(write(original)).putExtra("from", 10);
        FaceBeautyActivity a = Robolectric.buildActivity(FaceBeautyActivity.class, intent).setup().get();
        idle();
        click(a, R.id.btn_one_key_beauty);
        click(a, R.id.beauty_level_perfect);
        click(a, R.id.done_view);
        waitForMainPanel(a);

        // Back after an edit must ask before leaving, not finish straight away.
        a.onBackPressed();
        idle();
        android.app.AlertDialog question = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals(a.getString(R.string.sure_to_change), shadowOf(question).getMessage().toString());
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        ShadowActivity shadow = shadowOf((Activity) a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // In this mode the picture comes back as the result and no further screen is started.
        assertNull(shadow.getNextStartedActivity());
        Bitmap saved = readPng(shadow.getResultIntent().getData());
        // The returned PNG keeps the picture's original size.
        assertEquals(SIZE, saved.getWidth());
        assertTrue(brightness(saved) > brightness(original) + 10);
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndStaysOnTheScreen() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // A file where the gallery folder should be: no picture can be written.
        assertTrue(new File(dcim, "Camera").createNewFile());
        FaceBeautyActivity a = launchFromCamera(picture());
        click(a, R.id.done_view);
        // The loading dialog closing marks the end of the failed save.
        waitFor(() -> !a.loadingDialog.isShowing());
        assertEquals(a.getString(R.string.oops), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(shadowOf((Activity) a).getNextStartedActivity());
    }

    @Test
    public void resetDropsEachToolsChangeAndBackWithoutEditsLeavesAtOnce() throws Exception {
        FaceBeautyActivity a = launchFromCamera(picture());
        Bitmap before = shown(a);
        click(a, R.id.btn_one_key_beauty);
        click(a, R.id.beauty_level_perfect);
        click(a, R.id.reset_view);
        // Reset inside a tool must restore the picture exactly, not merely bring it close.
        assertEquals(0, diff(before, shown(a)), 0);
        click(a, R.id.btn_lip);
        paint(a, 20, 60, 100, 60);
        assertTrue(diff(before, shown(a)) > 0);
        click(a, R.id.reset_view);
        assertEquals(0, diff(before, shown(a)), 0);
        click(a, R.id.btn_whitening);
        slide(a, 1f);
        click(a, R.id.reset_view);
        assertEquals(0, diff(before, shown(a)), 0);
        // Another tool drops the eye stickers not yet saved.
        StickerPhotoView stickers = addEyeSticker(a);
        click(a, R.id.btn_dermabrasion);
        assertEquals(View.GONE, stickers.getVisibility());
        assertEquals(0, stickers.getStickerCount());
        click(a, R.id.reset_view);
        // After resetting the dermabrasion tool, the main panel is back.
        assertNotNull(a.findViewById(R.id.btn_eye));

        Dialog last = ShadowDialog.getLatestDialog();
        // With no edits kept, reset on the main panel finishes at once and shows no question
        // dialog.
        click(a, R.id.reset_view);
        assertTrue(a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == last);
    }

    @Test
    public void brushWidthFollowsTheSizeBarAndAColourPickRecoloursTheStrokes() throws Exception {
        FaceBeautyActivity a = launchFromCamera(picture());
        Bitmap before = shown(a);
        click(a, R.id.btn_lip);
        SeekBar size = (SeekBar) a.findViewById(R.id.seekbar);
        // Thin and wide strokes go on rows 30 and 90, so the 30-row windows that changedRun scans,
        // rows 0–59 and 60–119, never overlap.
        size.setProgress(20);
        paint(a, 20, 30, 100, 30);
        size.setProgress(60);
        paint(a, 20, 90, 100, 90);
        Bitmap painted = shown(a);
        int thin = changedRun(before, painted, 60, 30);
        int wide = changedRun(before, painted, 60, 90);
        assertTrue(thin + " " + wide, thin > 0 && wide > thin * 2);

        int plum = ColorPresets.LipstickColor.PLUM.getColor();
        // A colour picked after painting must recolour the strokes already drawn.
        pickColour(a, ColorPresets.LipstickColor.PLUM.ordinal());
        Bitmap recoloured = shown(a);
        assertTrue(hueDistance(recoloured, 60, 30, plum) < hueDistance(painted, 60, 30, plum));
        assertTrue(hueDistance(recoloured, 60, 90, plum) < hueDistance(painted, 60, 90, plum));
    }

    @Test
    public void withoutAPictureTheGalleryIsAskedAndItsPickIsLoaded() throws Exception {
        // A null picture makes the screen ask for a photo.
        FaceBeautyActivity.start(app, null);
        FaceBeautyActivity a = Robolectric.buildActivity(FaceBeautyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_choose_photo).getVisibility());
        // The blocker over the tool bar answers with a toast until a picture is chosen.
        click(a, R.id.foot_blocker);
        assertEquals(a.getString(R.string.please_select_picture), ShadowToast.getTextOfLatestToast());

        click(a, R.id.layout_choose_photo);
        ShadowActivity.IntentForResult request = shadowOf((Activity) a).getNextStartedActivityForResult();
        assertEquals(GalleryMain2Activity.class.getName(), request.intent.getComponent().getClassName());
        Bitmap original = picture();
        // Feeds the gallery's answer back as if the user had picked the written PNG.
        shadowOf((Activity) a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(write(original)));
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.layout_choose_photo).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.foot_blocker).getVisibility());
        // shown draws at picture size, so the centre pixel can be compared one to one.
        assertEquals(original.getPixel(60, 60), shown(a).getPixel(60, 60));
    }

    // ---- helpers ----

    /** A skin-toned picture with a fixed grain, so smoothing and whitening have work to do. */
    private Bitmap picture() {
        // A fixed seed of 7 gives the same grain on every run; the offset n in -10..10 is added to
        // all three channels, so only lightness varies and the hue stays fixed.
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int n = random.nextInt(21) - 10;
                b.setPixel(x, y, 0xFF000000 | (190 + n) << 16 | (140 + n) << 8 | (110 + n));
            }
        }
        return b;
    }

    private Uri write(Bitmap b) throws Exception {
        // Every call overwrites the same cache file, and PNG keeps the pixels lossless.
        File f = new File(app.getCacheDir(), "face.png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(f);
    }

    /** As the camera opens it. */
    private FaceBeautyActivity launchFromCamera(Bitmap b) throws Exception {
        // start posts its intent on the application; getNextStartedActivity takes it, and setup
        // runs the activity through create, start and resume.
        FaceBeautyActivity.start(app, write(b));
        FaceBeautyActivity a = Robolectric.buildActivity(FaceBeautyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    private void idle() {
        // Advances the main looper's clock by 20 ms and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten seconds of real time; sleeping leaves background work time to
        // finish, and idling runs what it posts to the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    private void click(FaceBeautyActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void waitForMainPanel(FaceBeautyActivity a) throws InterruptedException {
        // btn_eye is found only while the main panel is in the view hierarchy, so its presence
        // signals that the tool panel has closed.
        waitFor(() -> a.findViewById(R.id.btn_eye) != null);
    }

    /** Done on the main panel: the PNG is shown in the preview screen. */
    private Bitmap doneAndSave(FaceBeautyActivity a) throws Exception {
        click(a, R.id.done_view);
        // A successful save finishes the screen and starts the preview screen, passing the file as
        // the image_uri extra.
        waitFor(a::isFinishing);
        Intent next = shadowOf((Activity) a).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.getString(R.string.result_saved_txt), ShadowToast.getTextOfLatestToast());
        return readPng((Uri) next.getParcelableExtra("image_uri"));
    }

    private Bitmap readPng(Uri uri) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(uri.getPath()));
        // Bytes 1 to 3 of a PNG signature spell PNG, which confirms the file format before it is
        // decoded.
        assertEquals("PNG", new String(file, 1, 3, "US-ASCII"));
        return BitmapFactory.decodeByteArray(file, 0, file.length);
    }

    /** Opens eye colour and picks the first sticker of the list. */
    private StickerPhotoView addEyeSticker(FaceBeautyActivity a) {
        click(a, R.id.btn_eye);
        ViewPager pager = (ViewPager) a.findViewById(R.id.sticker_view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        RecyclerView list = (RecyclerView) pager.findViewById(R.id.entire_some_sticker);
        // The first sticker page must hold three stickers; tapping the first hides the pager and
        // places one sticker on the view.
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sticker_item_iv).performClick();
        idle();
        assertEquals(View.GONE, pager.getVisibility());
        StickerPhotoView stickers = (StickerPhotoView) a.findViewById(R.id.sticker_photo_view);
        assertEquals(1, stickers.getStickerCount());
        return stickers;
    }

    private RecyclerView colourList(FaceBeautyActivity a) {
        return (RecyclerView) a.findViewById(R.id.recyclerView);
    }

    private void pickColour(FaceBeautyActivity a, int index) {
        // A RecyclerView returns no holder for a position it has not bound, so the list is
        // scrolled to the item first.
        colourList(a).scrollToPosition(index);
        idle();
        colourList(a).findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    /** The picture as the surface view shows it, drawn at its own size. */
    private Bitmap shown(FaceBeautyActivity a) {
        View gl = a.findViewById(R.id.glsurfaceview);
        Drawable d = gl.getBackground();
        // Drawing the background at SIZE by SIZE gives one pixel per picture pixel; the bounds are
        // then put back to the view's size so its own drawing is unchanged.
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, SIZE, SIZE);
        d.draw(new Canvas(b));
        d.setBounds(0, 0, gl.getWidth(), gl.getHeight());
        return b;
    }

    /** Scale and offset of the fitted picture on the surface view. */
    private float[] fit(FaceBeautyActivity a) {
        View gl = a.findViewById(R.id.glsurfaceview);
        // Fit-centre mapping: the scale is the smaller side over SIZE, and the leftover space is
        // split evenly; for a 1080 by 1500 view the scale is 9, the x offset is 0 and the y offset
        // is 210.
        float scale = Math.min(gl.getWidth(), gl.getHeight()) / (float) SIZE;
        return new float[]{scale, (gl.getWidth() - SIZE * scale) / 2, (gl.getHeight() - SIZE * scale) / 2};
    }

    private int[] toPicture(FaceBeautyActivity a, float viewX, float viewY) {
        float[] f = fit(a);
        // Inverts fit and rounds to the nearest picture pixel.
        return new int[]{Math.round((viewX - f[1]) / f[0]), Math.round((viewY - f[2]) / f[0])};
    }

    /** A finger stroke on the picture between two picture points. */
    private void paint(FaceBeautyActivity a, float x0, float y0, float x1, float y1) {
        View gl = a.findViewById(R.id.glsurfaceview);
        // The view is drawn once into a throwaway bitmap so that its drawing pass has run before
        // the touch events arrive.
        gl.draw(new Canvas(Bitmap.createBitmap(gl.getWidth(), gl.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] f = fit(a);
        drag(gl, f[1] + x0 * f[0], f[2] + y0 * f[0], f[1] + x1 * f[0], f[2] + y1 * f[0]);
    }

    private void drag(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        // Every event shares the down time t; ten evenly spaced moves 1 ms apart then lead to the
        // up event at the end point, and equal end points make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Drags the strength bar from its start to the given fraction and lets go. */
    private void slide(FaceBeautyActivity a, float fraction) {
        View bar = a.findViewById(R.id.fragment_beauty_white_seekbar);
        float y = bar.getHeight() / 2f;
        // The track starts after the left padding and spans the width minus both paddings; with a
        // width of 500 and 20 padding on each side, a fraction of 0.5 ends at x 250.
        float from = bar.getPaddingLeft();
        drag(bar, from, y, from + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction, y);
    }

    /** Number of changed pixels in the column through (x, y), within a quarter picture of y. */
    private static int changedRun(Bitmap before, Bitmap after, int x, int y) {
        int run = 0;
        // Rows y - 30 to y + 29 are scanned, so y must lie between 30 and 90 to stay inside the
        // picture.
        for (int i = y - SIZE / 4; i < y + SIZE / 4; i++) {
            if (before.getPixel(x, i) != after.getPixel(x, i)) {
                run++;
            }
        }
        return run;
    }

    private static int luma(int p) {
        // The weights 77, 150 and 29 add up to 256, so shifting right by 8 gives a weighted mean;
        // a grey of 200 maps back to 200.
        return ((p >> 16 & 0xFF) * 77 + (p >> 8 & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
    }

    /** Distance between the colours with their lightness taken out. */
    private static int hueDistance(Bitmap b, int x, int y, int colour) {
        int p = b.getPixel(x, y);
        int dp = luma(p);
        int dc = luma(colour);
        int sum = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Each channel is taken relative to its own pixel's luma; for the base colour (190,
            // 140, 110) with luma 151, the red, green and blue offsets are 39, -11 and -41.
            sum += Math.abs(((p >> shift & 0xFF) - dp) - ((colour >> shift & 0xFF) - dc));
        }
        return sum;
    }

    private static int yellowness(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // The stronger of red and green minus blue; the base colour gives 190 - 110 = 80.
        return Math.max(p >> 16 & 0xFF, p >> 8 & 0xFF) - (p & 0xFF);
    }

    private static int blueness(int p) {
        // Blue minus red; the base colour gives -80.
        return (p & 0xFF) - (p >> 16 & 0xFF);
    }

    private static double brightness(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                sum += luma(b.getPixel(x, y));
            }
        }
        // Mean luma over every pixel, on a 0 to 255 scale.
        return sum / (double) (b.getWidth() * b.getHeight());
    }

    /** Mean lightness step between neighbours across the middle of the picture. */
    private static double grain(Bitmap b) {
        long sum = 0;
        int n = 0;
        // Only the middle half is scanned, so x + 1 reaches at most 90 and never leaves the
        // picture.
        for (int y = b.getHeight() / 4; y < b.getHeight() * 3 / 4; y++) {
            for (int x = b.getWidth() / 4; x < b.getWidth() * 3 / 4; x++) {
                sum += Math.abs(luma(b.getPixel(x, y)) - luma(b.getPixel(x + 1, y)));
                n++;
            }
        }
        return sum / (double) n;
    }

    private static double diff(Bitmap a, Bitmap b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                for (int shift = 0; shift <= 16; shift += 8) {
                    // The absolute differences of red, green and blue are summed per pixel and
                    // averaged over the picture; alpha is ignored and both bitmaps must be the
                    // same size.
                    sum += Math.abs((p >> shift & 0xFF) - (q >> shift & 0xFF));
                }
            }
        }
        return sum / (double) (a.getWidth() * a.getHeight());
    }
}
