/*
 * Exercises MagicLocalActivity, the screen that applies a style to a photo, with native graphics
 * so that bitmaps hold real pixels. A solid 300×200 PNG in the ORIGINAL colour is written to the
 * cache and handed over as the preview or camera screen would hand it, or picked through the
 * gallery. Styles are then tapped in the recycler list. The stylize work runs on its own thread,
 * so awaitRender idles the main looper until the activity's rendering flag clears. The tests cover
 * the listed styles, the rendering dialog, the slider's blend in the saved file, a save tapped
 * before the render ends, a failed save, and leaving without saving.
 */
package com.ralderex.app.magic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.common.activity.GeneralResultActivity;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.util.AnalyticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MagicLocalActivityTest {
    /**
     * A single solid colour means any pixel separates the original from the render, and the blend
     * can be computed per channel.
     */
    private static final int ORIGINAL = Color.rgb(200, 60, 20);

    private File photo;

    private Uri writePhoto() throws Exception {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(ORIGINAL);
        // Kept in a field so that a test can delete the source and make the next render fail.
        photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A file scheme Uri, which decode later opens through its path.
        return Uri.fromFile(photo);
    }

    /** The preview screen's "magic" button. */
    private MagicLocalActivity launchFromPreview() throws Exception {
        Uri uri = writePhoto();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagicLocalActivity.class);
        intent.putExtra("from", "mediaPreviewFROM");
        intent.putExtra("uri", uri);
        intent.putExtra("uri_string", uri.toString());
        return Robolectric.buildActivity(MagicLocalActivity.class, intent).setup().get();
    }

    private static View item(MagicLocalActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.recycler_list);
        // Idling first lets the adapter bind its rows; only laid-out children are searched, so
        // null means the style is not listed or not on screen.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.contentEquals(((TextView) v.findViewById(R.id.style_name)).getText())) {
                return v;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the stylize task's thread finish and its result reach the main thread. */
    private static void awaitRender(MagicLocalActivity a) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && a.rendering; i++) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(a.rendering);
    }

    private static Bitmap shown(Activity a, int id) {
        // Expects the image view to hold a BitmapDrawable; any other drawable fails with a
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Read through a stream: the native decoder's own file handling needs java.io opened. */
    private static Bitmap decode(Uri uri) throws Exception {
        FileInputStream in = new FileInputStream(uri.getPath());
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static File[] savedPictures() {
        // Saved pictures are looked for in DCIM/Camera under public external storage, and a
        // missing folder counts as none.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void listsFreeAndUnlockedStylesAndMarksTheOneChosenOnTheCamera() throws Exception {
        // style5 is written as local art before the launch; the list then holds style1, style2 and
        // style5, and style3 stays out.
        AnalyticsUtils.writeFakeLocalArt(RuntimeEnvironment.getApplication(), "style5");
        MagicStyleInfo chosen = new MagicStyleInfo(2);
        chosen.name = "style5";
        chosen.uri = "file:///android_asset/magicthumbnails/style5.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagicLocalActivity.class);
        intent.putExtra("from", "simple_camera");
        intent.putExtra("uri", writePhoto());
        // The style chosen on the camera arrives in the data extra and is the only row marked as
        // selected.
        intent.putExtra("data", chosen);
        MagicLocalActivity a = Robolectric.buildActivity(MagicLocalActivity.class, intent).setup().get();
        // Waits for any render the launch began before the list is inspected.
        awaitRender(a);

        RecyclerView list = a.findViewById(R.id.recycler_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, item(a, "style1").findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.GONE, item(a, "style2").findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.VISIBLE, item(a, "style5").findViewById(R.id.iv_selected).getVisibility());
        assertNull(item(a, "style3"));
    }

    @Test
    public void aStyleRendersThePictureFromTheGalleryAndAFailureShowsOops() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagicLocalActivity.class);
        intent.putExtra("from", "mainPage_btn");
        ActivityController<MagicLocalActivity> c = Robolectric.buildActivity(MagicLocalActivity.class, intent).setup();
        MagicLocalActivity a = c.get();
        // With no photo in the intent, the screen first asks the gallery for a result and tags the
        // request with its own name.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(GalleryMainActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("MagicLocalActivity", pick.getStringExtra("gallery_from"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(writePhoto()));
        // Pausing and resuming after the result lets the screen handle the picked photo as it
        // would on returning.
        c.pause().resume();

        item(a, "style1").performClick();
        idle();
        // While rendering, the dialog shows the rendering text and starts at 1%.
        assertEquals(a.getString(R.string.magic_rendering), dialogText(R.id.loading_text));
        assertEquals("1%", dialogText(R.id.loading_percent));
        awaitRender(a);
        Bitmap result = shown(a, R.id.img_magic_img);
        // The render keeps the photo's 300×200 size but changes the centre pixel.
        assertEquals(300, result.getWidth());
        assertEquals(200, result.getHeight());
        assertNotEquals(ORIGINAL, result.getPixel(150, 100));
        assertEquals(a.getString(R.string.magic_render_complete), dialogText(R.id.loading_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_magic_save).getVisibility());

        // Deleting the source makes the next style fail: the dialog shows oops and the previous
        // render stays shown.
        assertTrue(photo.delete());
        item(a, "style2").performClick();
        awaitRender(a);
        assertEquals(a.getString(R.string.oops), dialogText(R.id.loading_text));
        assertEquals(result, shown(a, R.id.img_magic_img));
    }

    @Test
    public void theSliderBlendsTheOriginalOverTheRenderInTheSavedPicture() throws Exception {
        MagicLocalActivity a = launchFromPreview();
        item(a, "style1").performClick();
        awaitRender(a);
        // The render's pixel is read before the slider changes what is overlaid.
        int rendered = shown(a, R.id.img_magic_img).getPixel(150, 100);
        SeekBar slider = a.findViewById(R.id.sticker_alpha_seek_bar);
        slider.setProgress(55);
        // The original overlay's alpha is 255 minus the progress, so 55 gives 200, and 255 leaves
        // only the render visible.
        assertEquals(200, ((ImageView) a.findViewById(R.id.img_original_img)).getImageAlpha());

        a.findViewById(R.id.ll_magic_save).performClick();
        // Saving runs off the main thread; this waits up to 300 rounds for the activity to finish.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GeneralResultActivity.class.getName(), next.getComponent().getClassName());
        Uri saved = next.getParcelableExtra("image_uri");
        int px = decode(saved).getPixel(150, 100);
        for (int shift = 0; shift <= 16; shift += 8) {
            // For each channel (blue at shift 0, green at 8, red at 16) the weights are 200 for
            // the original and 55 for the render; for example, the original red of 200 adds 40000
            // before the division by 255, and the tolerance of 2 absorbs rounding.
            int expected = (((ORIGINAL >> shift) & 0xFF) * 200 + ((rendered >> shift) & 0xFF) * 55) / 255;
            assertEquals(expected, (px >> shift) & 0xFF, 2);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveWaitsForTheRenderThenWritesItAndOpensThePreview() throws Exception {
        MagicLocalActivity a = launchFromPreview();
        item(a, "style1").performClick();
        a.findViewById(R.id.ll_magic_save).performClick();
        // A save tapped while rendering only shows the waiting toast.
        assertEquals(a.getString(R.string.magic_waiting), ShadowToast.getTextOfLatestToast());
        awaitRender(a);
        ((SeekBar) a.findViewById(R.id.sticker_alpha_seek_bar)).setProgress(255);

        // With the slider at 255, the saved centre pixel must equal the shown render exactly, and
        // the next screen is MediaPreviewActivity.
        a.findViewById(R.id.ll_magic_save).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), next.getComponent().getClassName());
        Uri saved = next.getParcelableExtra("image_uri");
        assertEquals(shown(a, R.id.img_magic_img).getPixel(150, 100), decode(saved).getPixel(150, 100));
        // One successful save sets editedphotosnum119 in the setting preferences to 1.
        assertEquals(1L, PreferenceUtils.getLocalSettingShared(a).getLong("editedphotosnum119", 0L));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSoAndStaysOnTheScreen() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // A file where the gallery folder should be: no picture can be written.
        dcim.mkdirs();
        // createNewFile returns true only when nothing existed under that name, so the test stops
        // early if a real Camera folder is already there.
        assertTrue(new File(dcim, "Camera").createNewFile());
        MagicLocalActivity a = launchFromPreview();
        item(a, "style1").performClick();
        awaitRender(a);
        SeekBar slider = a.findViewById(R.id.sticker_alpha_seek_bar);
        // Blended with the original, then the render alone.
        for (int progress : new int[]{55, 255}) {
            slider.setProgress(progress);
            a.findViewById(R.id.ll_magic_save).performClick();
            // A fixed 40 rounds rather than waiting on a condition, since a failed save leaves
            // nothing to wait for.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // A failed save shows oops, closes the dialog, starts no screen and keeps the activity
            // open.
            assertEquals(a.getString(R.string.oops), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFalse(a.isFinishing());
            // Reset so that the second round's oops must come from its own save.
            ShadowToast.reset();
        }
    }

    @Test
    public void cancelAndBackLeaveWithoutSaving() throws Exception {
        MagicLocalActivity a = launchFromPreview();
        // Cancel with no render yet finishes at once, without a prompt.
        a.findViewById(R.id.rl_magic_cancel).performClick();
        assertTrue(a.isFinishing());

        a = launchFromPreview();
        item(a, "style1").performClick();
        awaitRender(a);
        // Back after a render asks first; only the dialog's positive button leaves, and nothing is
        // written to DCIM/Camera.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(0, savedPictures().length);
    }
}
