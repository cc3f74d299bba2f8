/*
 * Runs CameraActivity under Robolectric with native graphics, so real bitmaps are encoded, decoded
 * and checked pixel by pixel. The tests walk through the main camera screen: shooting, answering
 * another app's capture request, scenes, filters, stickers, the control buttons, pausing and the
 * switch-camera guard. Each test starts from CameraTestDevice.setUp(true) and an album baseline,
 * which removeNewPhotos uses to delete only the new photos. Work on camera threads is awaited with
 * until, and timed main-thread work is run with idle on the paused looper. Helpers read state back
 * through views, shadows and reflection on fields of CameraFragment.
 */
package com.ralderex.app.camera.preview;

import static com.ralderex.app.camera.CameraTestDevice.idle;
import static com.ralderex.app.camera.CameraTestDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.lionmobi.photoedit.sticker.Sticker;
import com.ralderex.app.R;
import com.ralderex.app.WithMarketServer;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.CameraTestDevice;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.utils.MediaFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.StickerCameraView;

/** The main camera screen as the main page opens it, on a device with a back and a front camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest extends WithMarketServer {
    /**
     * Album contents before the test; newPhotos and removeNewPhotos compare against it by file
     * equality.
     */
    private List<File> photosBefore;

    @Before
    public void setUp() {
        CameraTestDevice.setUp(true);
        photosBefore = CameraTestDevice.photos();
    }

    @After
    public void removeNewPhotos() {
        for (File photo : newPhotos()) {
            photo.delete();
        }
    }

    @Test
    public void shutterSavesPhotoToCameraAlbumAndThumbnailOpensEditor() throws Exception {
        CameraActivity activity = launch(mainPageIntent());
        View recent = activity.findViewById(R.id.recent_photo);
        // Before any shot in this test the recent-photo button takes no clicks.
        assertFalse(recent.isClickable());

        pressShutter(activity);
        // The picture is written off the main thread; until keeps running the looper while it
        // polls.
        until(() -> newPhotos().size() == 1);
        File photo = newPhotos().get(0);
        // Another 300 ms of looper time runs timed main-thread work after the save, before the
        // thumbnail and the button are checked.
        idle(300);
        View thumb = activity.findViewById(R.id.iv_test);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertTrue(recent.isClickable());

        thumb.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeautyActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the new photo as a file Uri, matched exactly against the saved file.
        assertEquals(Uri.fromFile(photo), editor.getParcelableExtra("beauty_input_uri"));
    }

    @Test
    public void captureRequestOfAnotherAppResolvesHereAndPictureGoesToItsUri() throws Exception {
        // The requested file is in the app's cache folder, outside the camera album, so the last
        // assertion shows the picture went only to the given Uri.
        File asked = new File(app().getCacheDir(), "asked.jpg");
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(asked));
        // Resolving the implicit ACTION_IMAGE_CAPTURE intent shows the app's manifest routes it to
        // CameraActivity.
        ActivityInfo resolved = app().getPackageManager().resolveActivity(request, 0).activityInfo;
        assertEquals(CameraActivity.class.getName(), resolved.name);
        // setClassName keeps the action and the EXTRA_OUTPUT extra and makes the intent explicit
        // for buildActivity.
        CameraActivity activity = launch(request.setClassName(resolved.packageName, resolved.name));
        pressShutter(activity);
        // The method reference serves as the Callable<Boolean>; the activity finishes once it has
        // written the picture.
        until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(asked.length() > 0);
        assertTrue(newPhotos().isEmpty());
    }

    @Test
    public void scenesArePlacedAndResetMarketSceneDownloadsFirst() throws Exception {
        // The market scene only shows up in the strip once the catalogue is stored in the
        // preferences.
        storeMarketCatalogue();
        // Tapped as soon as the screen opens, before anything else happened on the main thread.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, mainPageIntent())
                .create().start().postCreate(null).resume();
        CameraActivity activity = controller.get();
        // The strip's labels are read from the first child of the recycle_scene view, whose own
        // children are all TextViews, in screen order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycle_scene)).getChildAt(0);
        assertEquals(Arrays.asList("NONE", "LOVE", "PARTY", "BEACH"), texts(strip));
        StickerCameraView stickers = activity.findViewById(R.id.sticker_view_camera);
        View progress = activity.findViewById(R.id.progress_bar_crop);

        // The market scene's two pictures are not on the device yet.
        tap(strip, "BEACH");
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The window is only made visible after the tap, and then the test waits for both
        // downloaded pictures to be placed.
        controller.visible();
        until(() -> stickers.getStickerCount() == 2);
        assertEquals(View.GONE, progress.getVisibility());
        // The download is kept on disk, two files in the scene's own folder under the scenes
        // directory.
        assertEquals(2, new File(MediaFileUtils.getFilesDirForScene(app()), "scene_id160").list().length);

        tap(strip, "PARTY");
        idle(0);
        // Switching to PARTY also places two stickers, so the count stays at 2.
        assertEquals(2, stickers.getStickerCount());
        // The matrix as first placed; the reset must bring it back.
        float[] placed = matrixOf(stickers.getStickers().get(0));
        ImageView reset = activity.findViewById(R.id.btn_reset);
        // Reset takes no clicks until a sticker has moved.
        assertFalse(reset.isClickable());
        drag(stickers, stickers.getStickers().get(0));
        assertFalse(Arrays.equals(placed, matrixOf(stickers.getStickers().get(0))));
        assertTrue(reset.isClickable());
        reset.performClick();
        // The 0.01 tolerance absorbs float rounding in the matrix arithmetic.
        assertArrayEquals(placed, matrixOf(stickers.getStickers().get(0)), 0.01f);

        tap(strip, "NONE");
        // NONE clears every sticker at once, with no looper run needed.
        assertEquals(0, stickers.getStickerCount());
    }

    @Test
    public void filterFromMarketIsSelectedOnArrivalAndTappedFilterApplies() throws Exception {
        // As the filter market sends a built-in filter.
        Intent intent = new Intent(app(), CameraActivity.class).putExtra("apply_type", "sketch").putExtra("beauty_type", "filter");
        CameraActivity activity = launch(intent);
        idle(2100);
        // Read after the idle, so the strip's item views exist.
        FilterPanelView panel = new FilterPanelView(activity);
        // Tab 1 is the filter tab, opened because beauty_type is filter.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_filter_tab).getVisibility());
        assertEquals("sketch", fragment(activity).filterPanel.getFilterTypeCode());
        assertEquals(Arrays.asList("Original", "Crayon", "Sketch"), panel.names());
        // Index 2 is Sketch in the names above, the filter sent by apply_type.
        assertEquals(2, panel.selected());

        // Tapping Crayon changes the filter code at once, but the selection colour only moves
        // after the looper runs.
        panel.strip.getChildAt(1).performClick();
        assertEquals("crayon", fragment(activity).filterPanel.getFilterTypeCode());
        idle(0);
        assertEquals(1, panel.selected());
    }

    @Test
    public void stickersArePlacedComposedIntoPhotoAndRecommendationOpensPack() throws Exception {
        storeMarketCatalogue();
        // The Smileys pack (sid 98, three pictures) was downloaded from the market earlier.
        File pack = new File(MediaFileUtils.getFilesDirForSticker(app()), "sticker_id98");
        pack.mkdirs();
        // Three red PNGs named 1 to 3; red makes the sticker easy to find in the photos later.
        for (int i = 1; i <= 3; i++) {
            writePicture(new File(pack, i + ".png"), Color.RED, Bitmap.CompressFormat.PNG);
        }
        // The page count below shows this file adds no page.
        assertTrue(new File(pack.getParentFile(), "download.tmp").createNewFile()); // a leftover beside it
        // As the sticker market hands the pack over.
        Intent intent = new Intent(app(), CameraActivity.class).putExtra("use_sticker", "Smileys")
                .putExtra("use_sticker_id", 98).putExtra("beauty_type", "sticker").putExtra("showEffectInters", true);
        CameraActivity activity = launch(intent);
        idle(1300);
        ViewPager pager = activity.findViewById(R.id.sticker_view_pager);
        // Tab 2 is the sticker tab, opened because beauty_type is sticker.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Emoji, Animal, Cartoon and Food from the assets, the pack, then the four recommended
        // packs not yet downloaded.
        assertEquals(9, pager.getAdapter().getCount());
        // Item 4 is the fifth page: the handed-over pack, after the four asset pages.
        assertEquals(4, pager.getCurrentItem());

        // The pager's children are not in page order, so currentPage looks the shown page up by
        // position.
        RecyclerView grid = currentPage(pager).findViewById(R.id.entire_some_sticker);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Tapping a picture places one sticker and closes the pager.
        grid.getChildAt(0).findViewById(R.id.sticker_item_iv).performClick();
        StickerCameraView stickers = activity.findViewById(R.id.sticker_view_camera);
        assertEquals(1, stickers.getStickerCount());
        assertEquals(View.GONE, pager.getVisibility());

        // A shot from the back camera, then one from the front: each upright, the sticker in its middle.
        pressShutter(activity);
        until(() -> newPhotos().size() == 1);
        // The looper runs 1800 ms after the save, the same wait the switch guard test needs before
        // a switch is accepted, and 3000 ms after the switch so the front camera is ready.
        idle(1800);
        activity.findViewById(R.id.btn_switch_cam).performClick();
        idle(3000);
        pressShutter(activity);
        until(() -> newPhotos().size() == 2);
        for (File shot : newPhotos()) {
            Bitmap photo = decode(shot);
            int width = photo.getWidth();
            int height = photo.getHeight();
            assertTrue(height > width);
            // The middle fifth in each direction; for a 480 by 640 photo that is the 96 by 128
            // block at (192, 256).
            Bitmap middle = Bitmap.createBitmap(photo, width * 2 / 5, height * 2 / 5, width / 5, height / 5);
            assertTrue(redPixels(middle) > 100);
            // Equal counts mean every red pixel lies in the middle, so the sticker is centred and
            // nowhere else.
            assertEquals(redPixels(photo), redPixels(middle));
        }

        // The first recommendation, Pets (sid 99), comes after the local pages.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sticker_main_indicator)).getChildAt(0);
        // Tab 5 is the sixth tab, the first one after the five local pages.
        tabs.getChildAt(5).performClick();
        idle(0);
        View page = currentPage(pager);
        assertEquals("Pets", ((TextView) page.findViewById(R.id.sticker_type_name)).getText().toString());
        page.findViewById(R.id.btn_download).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EffectStickerDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(10, detail.requestCode);
        assertEquals("cameraRecommend", detail.intent.getStringExtra("from"));
        assertEquals(99, ((CategoryInfo) detail.intent.getSerializableExtra("cate_info")).id);
    }

    @Test
    public void controlsBeautyFlashScaleMarketsAndRecentPhoto() throws Exception {
        // Written before launch, so the recent-photo button is clickable at once and points at
        // this file.
        File latest = new File(CameraTestDevice.CAMERA_DIR, "IMG_h11_latest.jpg");
        writePicture(latest, Color.BLUE, Bitmap.CompressFormat.JPEG);
        CameraActivity activity = launch(mainPageIntent());
        ImageView beauty = activity.findViewById(R.id.btn_camera_beauty);
        ImageView flash = activity.findViewById(R.id.btn_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());

        // Beauty's first use turns to the front camera, which has no flash button.
        beauty.performClick();
        idle(0);
        // getCreatedFromResId tells which drawable resource the button now shows.
        assertEquals(R.drawable.ic_beauty_on, shadowOf(beauty.getDrawable()).getCreatedFromResId());
        assertEquals("Beauty on", toastText());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraHelper.getmCameraID());
        assertEquals(View.GONE, flash.getVisibility());
        beauty.performClick();
        assertEquals(R.drawable.ic_beauty_off, shadowOf(beauty.getDrawable()).getCreatedFromResId());
        assertEquals("Beauty off", toastText());

        activity.findViewById(R.id.btn_switch_cam).performClick();
        idle(0);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraHelper.getmCameraID());
        assertEquals(View.VISIBLE, flash.getVisibility());
        // The mode is compared with the previous one and with the open camera's parameters, so the
        // helper and the camera agree after the toggle.
        String mode = CameraHelper.getFlashMode();
        flash.performClick();
        assertNotEquals(mode, CameraHelper.getFlashMode());
        assertEquals(CameraHelper.getCamera().getParameters().getFlashMode(), CameraHelper.getFlashMode());

        View scalePanel = activity.findViewById(R.id.scale_panel);
        activity.findViewById(R.id.btn_scale).performClick();
        assertEquals(View.VISIBLE, scalePanel.getVisibility());
        activity.findViewById(R.id.btn_scale).performClick();
        assertEquals(View.GONE, scalePanel.getVisibility());

        activity.findViewById(R.id.filter_market).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(EffectsActivity.class.getName(), market.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing or wrong from extra fails both checks.
        assertEquals(64, market.getIntExtra("from", 0));
        activity.findViewById(R.id.sticker_market_iv).performClick();
        assertEquals(83, shadowOf(activity).getNextStartedActivity().getIntExtra("from", 0));

        // The recent-photo button opens the latest photo of the camera album.
        View recent = activity.findViewById(R.id.recent_photo);
        assertTrue(recent.isClickable());
        recent.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview opens the album whose cover is the newest photo written above.
        assertEquals(latest.getPath(), ((Album) preview.getParcelableExtra("extra_album")).getCoverPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beautyLeftOnIsAppliedAndAPauseSoonAfterResumingKeepsTheCameraReleased() {
        // The saved choice is read when the screen opens, so it is stored before the activity is
        // built.
        PreferenceUtils.saveLastIsBeauty(app(), true);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, mainPageIntent()).setup();
        idle(0);
        // Level 1 is read by reflection on the fragment's controller, set without any click.
        assertEquals(1, beautyLevel(controller.get()));
        controller.pause();
        // After the pause, 1300 ms of posted work is run; the camera must still be null, so
        // nothing scheduled around the resume reopens it.
        idle(1300);
        assertNull(CameraHelper.getCamera());
        controller.resume();
        assertEquals(1, beautyLevel(controller.get()));
    }

    @Test
    public void exitGoesBackToMainScreen() {
        CameraActivity activity = launch(mainPageIntent());
        activity.findViewById(R.id.ic_exit).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchCameraIsRefusedWhileCapturingOrUntilCameraIsReady() throws Exception {
        CameraActivity activity = launch(mainPageIntent());
        View switchCam = activity.findViewById(R.id.btn_switch_cam);

        pressShutter(activity);
        switchCam.performClick();
        // Pressed while the capture started by the shutter is running, so the back camera is kept.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraHelper.getmCameraID());
        until(() -> newPhotos().size() == 1);
        // 1800 ms of looper time after the save; after that the first switch is accepted.
        idle(1800);

        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraHelper.getmCameraID());
        // The camera has not reported ready yet.
        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraHelper.getmCameraID());
        // Only looper time is advanced here, with no real sleep, before the third press is
        // accepted.
        idle(3000);
        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraHelper.getmCameraID());
    }

    /** The filter strip as the user sees it. */
    private static class FilterPanelView {
        /**
         * The filter list; only its laid-out children are read.
         */
        final RecyclerView strip;

        FilterPanelView(Activity activity) {
            strip = activity.findViewById(R.id.filter_listView);
        }

        /**
         * One name per laid-out item, from the first TextView found in it, in screen order.
         */
        List<String> names() {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < strip.getChildCount(); i++) {
                names.add(((TextView) firstOf(strip.getChildAt(i), TextView.class)).getText().toString());
            }
            return names;
        }

        /** The entry drawn in the selected colour (the others are white on the camera). */
        int selected() {
            // Stays at -1 if every label is white; if several are not white, the last of them
            // wins.
            int selected = -1;
            for (int i = 0; i < strip.getChildCount(); i++) {
                if (((TextView) firstOf(strip.getChildAt(i), TextView.class)).getCurrentTextColor() != Color.WHITE) {
                    selected = i;
                }
            }
            return selected;
        }
    }

    /**
     * Depth-first, visiting a parent before its children: the view itself counts if it matches,
     * and null comes back when nothing below matches.
     */
    private static View firstOf(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent mainPageIntent() {
        // The from extra marks a start from the main page, the path most tests take.
        return new Intent(app(), CameraActivity.class).putExtra("from", "mainPage_btn");
    }

    private static CameraActivity launch(Intent intent) {
        // setup() runs create through resume, then the looper runs the work posted during those
        // steps.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    private static CameraFragment fragment(CameraActivity activity) {
        // The camera fragment is found in the content container, not by a tag.
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static int beautyLevel(CameraActivity activity) {
        // Reads the private fields cameraController and beautyLevel by name, so renaming either
        // breaks this helper at runtime.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment(activity), "cameraController"), "beautyLevel");
    }

    /** The market catalogue in the preferences, as the app's start-up refresh stores it. */
    private static void storeMarketCatalogue() {
        // getMarketCategory fetches from the market server this class extends and reports success;
        // the assert makes a failed fetch fail here instead of later.
        assertTrue(new MarketRepository(app()).getMarketCategory(PreferenceUtils.getLocalStatShared(app())));
    }

    private List<File> newPhotos() {
        return CameraTestDevice.newPhotos(photosBefore);
    }

    private static void pressShutter(Activity activity) {
        // The shutter gets raw touch events, a press and a release 50 ms apart at (10, 10), not
        // performClick, so its touch handling runs.
        View shutter = activity.findViewById(R.id.btn_camera_shutter);
        long now = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child has to be a TextView, otherwise the cast fails.
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void tap(ViewGroup group, String text) {
        // A missing label gives index -1, getChildAt returns null, and the click fails the test.
        group.getChildAt(texts(group).indexOf(text)).performClick();
    }

    private static float[] matrixOf(Sticker sticker) {
        // A copy of the nine values, so later moves of the sticker cannot change it.
        float[] values = new float[9];
        sticker.getMatrix().getValues(values);
        return values;
    }

    /** Drags the sticker by its middle 60 px to the right. */
    private static void drag(View view, Sticker sticker) {
        // The sticker's centre in its own coordinates is mapped through its matrix into view
        // coordinates, where the touches go.
        float[] middle = {sticker.getWidth() / 2f, sticker.getHeight() / 2f};
        sticker.getMatrix().mapPoints(middle);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle[0], middle[1], 0));
        // Two moves, 30 px each, 20 ms apart, before the release.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, middle[0] + 30, middle[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, middle[0] + 60, middle[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, middle[0] + 60, middle[1], 0));
    }

    /** The page the pager shows. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // position is a private field of ViewPager's LayoutParams, read by reflection; it ties
            // each child to its page index.
            if ((int) ReflectionHelpers.getField(page.getLayoutParams(), "position") == pager.getCurrentItem()) {
                return page;
            }
        }
        // Pages the pager has not made yet fail here instead of returning null.
        throw new AssertionError("page " + pager.getCurrentItem() + " not made");
    }

    private static String toastText() {
        // Reads the text of the latest toast from the view with id text inside the toast's view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static void writePicture(File file, int color, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        // Square 64 by 64 pictures; the format is chosen so stickers can be PNG and album photos
        // JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    private static Bitmap decode(File file) throws IOException {
        // The whole file is read into memory and decoded from the byte array.
        byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static int redPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Thresholds instead of exact red, because encoding and compositing shift the
                // colour; blue is not checked.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80) {
                    count++;
                }
            }
        }
        return count;
    }
}
