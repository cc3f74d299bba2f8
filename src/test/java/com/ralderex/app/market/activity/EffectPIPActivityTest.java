/*
 * Drives EffectPIPActivity under Robolectric with JPEG photos and zipped frame packs it writes
 * itself, then draws the picture area into a bitmap and samples pixels at frame coordinates. Every
 * launch goes through launch, which runs the activity's setup and then idles the main looper.
 * Pixel checks pair at, which maps a frame point onto the drawn bitmap, with assertColor, which
 * allows a margin on each channel. Downloaded frames are written as zips into
 * PipEditor.pipFilesDir before the editor starts, and await polls the looper while saves and
 * market refreshes finish. The market test follows the editor into MarketPIPActivity and out to
 * either the detail screen or a reopened editor.
 */
package com.ralderex.app.market.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.WithMarketServer;
import com.ralderex.app.common.activity.GeneralResultActivity;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.market.effect.EffectPipFragment;
import com.ralderex.app.market.pip.PipEditor;
import com.ralderex.app.util.stash.UriStash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.media.MediaStoreProvider;

/** The PIP editor and the frame market, with photos whose top half is red and bottom half blue. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class EffectPIPActivityTest extends WithMarketServer {
    /**
     * assertColor compares only red, green and blue, so these expected colours can leave the alpha
     * byte at zero.
     */
    private static final int FRAME0_BACK = 0x3F51B5;
    private static final int FRAME1_BACK = 0xE91E63;

    /**
     * Set in setUp before each test and used by every helper that builds an intent or a file path.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers MediaStoreProvider under the MediaStore authority, so media queries made by
        // the screens under test reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        KeptPipFolder.use(app);
    }

    @Test
    public void cameraPhotoShowsTurnedByItsExifInsideTheFrameWindow() throws Exception {
        // fromCamera with no photo writes the 400x300 JPEG whose EXIF asks for a quarter turn.
        EffectPIPActivity editor = fromCamera("frame0");
        // screen draws the laid-out view tree into a bitmap, so the assertions see both the
        // background and the photo layer.
        Bitmap shown = screen(editor);
        // Stored landscape, turned a quarter clockwise: the red top is now on the right.
        assertColor(Color.BLUE, at(shown, 600, 800, 150, 300));
        // Both samples sit in the 600x800 frame's coordinates; at scales them to the
        // 320-pixel-wide picture area.
        assertColor(Color.RED, at(shown, 600, 800, 450, 500));
        // Between the mask's border and the window: the frame's background colour.
        assertColor(FRAME0_BACK, at(shown, 600, 800, 40, 400));
        assertColor(FRAME0_BACK, at(shown, 600, 800, 300, 40));
    }

    @Test
    public void frameListSwitchesToTheFrameWithTheBlurredPhotoBehind() throws Exception {
        EffectPIPActivity editor = fromCamera("frame0");
        RecyclerView frames = editor.findViewById(R.id.pip_frame_list);
        assertEquals(3, frames.getAdapter().getItemCount());
        // Position 2 is the third frame in the list; idle lets the click's posted work redraw the
        // picture before it is captured.
        frames.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();

        Bitmap shown = screen(editor);
        // frame2's diamond window still holds the photo.
        assertColor(Color.BLUE, at(shown, 600, 800, 200, 400));
        assertColor(Color.RED, at(shown, 600, 800, 400, 400));
        // Its background is the photo blurred: above the diamond, blue and red run into each other.
        for (int x : new int[]{290, 310}) {
            // Two samples on either side of the frame's centre column, just above the diamond.
            int mixed = at(shown, 600, 800, x, 60);
            // Each channel must pass 40, so a pure red or pure blue pixel fails here; the hex
            // value names the pixel in the failure message.
            assertTrue(Integer.toHexString(mixed), Color.red(mixed) > 40 && Color.blue(mixed) > 40);
        }
        assertColor(Color.BLUE, at(shown, 600, 800, 60, 100));
        // The selection marker moves to the clicked row and leaves the first one.
        assertEquals(View.VISIBLE, frames.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.GONE, frames.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_selected).getVisibility());
    }

    @Test
    public void saveWritesTheComposedPictureAndOpensTheResultScreen() throws Exception {
        // The retouch screen's PIP button: frame1, the photo handed over in the stash.
        UriStash.stash(writePhoto());
        // With stashUri set, the photo comes from UriStash rather than from an imgUri extra.
        Intent intent = new Intent(app, EffectPIPActivity.class);
        intent.putExtra("from", "beauty");
        intent.putExtra("zipFileName", "frame1");
        intent.putExtra("stashUri", true);
        EffectPIPActivity editor = launch(intent);

        editor.findViewById(R.id.btn_pip_save).performClick();
        // The save finishes off the main thread; await keeps idling until the result screen's
        // intent has been started.
        Intent result = await(() -> shadowOf(editor).getNextStartedActivity());
        assertEquals(GeneralResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("beauty", result.getStringExtra("from"));
        Uri saved = result.getParcelableExtra("image_uri");
        File file = new File(saved.getPath());
        // The picture goes into the Camera folder under the public DCIM directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), file.getParentFile());
        assertTrue(editor.isFinishing());

        // As wide as the picture on screen, in the frame's proportions.
        Bitmap picture = decode(file);
        // 320 is the picture area's width with the w320dp qualifier at Robolectric's default
        // density.
        assertEquals(320, picture.getWidth());
        // 320 × 800 / 600 is 426.67, and the file is 426 pixels high, so the fraction is dropped
        // rather than rounded.
        assertEquals(426, picture.getHeight());
        assertColor(Color.BLUE, at(picture, 600, 800, 200, 300));
        assertColor(Color.RED, at(picture, 600, 800, 400, 500));
        assertColor(FRAME1_BACK, at(picture, 600, 800, 100, 120));
    }

    @Test
    public void photoAsWideAsTheFrameIsKeptForTheWindowAndTheSave() throws Exception {
        // 600x900 in frame1's 600x800: no scaling and no turn.
        EffectPIPActivity editor = fromCamera("frame1", writePhoto(600, 900));
        assertColor(Color.RED, at(screen(editor), 600, 800, 300, 200));
        assertColor(Color.BLUE, at(screen(editor), 600, 800, 300, 600));
        // The same two points are checked in the saved file, so the save must keep the layout
        // shown on screen.
        editor.findViewById(R.id.btn_pip_save).performClick();
        Uri saved = await(() -> shadowOf(editor).getNextStartedActivity()).getParcelableExtra("image_uri");
        Bitmap picture = decode(new File(saved.getPath()));
        assertColor(Color.RED, at(picture, 600, 800, 300, 200));
        assertColor(Color.BLUE, at(picture, 600, 800, 300, 600));
    }

    @Test
    public void frameMarketOpenedFromTheEditorReopensItWithADownloadedFrame() throws Exception {
        // await only stops on a non-null value, so a stored time of 0 is turned into null to keep
        // it polling until the startup market refresh has recorded its time.
        await(() -> PreferenceUtils.getLocalStatShared(app).getLong("last_market_update_time", 0) != 0 ? true : null);
        // skyframe was downloaded whole; the download of roseframe was cut off.
        new File(PipEditor.pipFilesDir).mkdirs();
        byte[] sky = frameZip("skyframe", "\"color\":\"#00FF00\"", null);
        write(new File(PipEditor.pipFilesDir + "skyframe.zip"), sky);
        // The first half of a complete zip: its entries are cut off and the archive has no central
        // directory.
        write(new File(PipEditor.pipFilesDir + "roseframe.zip"), Arrays.copyOf(sky, sky.length / 2));
        EffectPIPActivity editor = fromCamera("frame0");
        editor.findViewById(R.id.btn_pip_frame).performClick();
        // The shadow only records the intent; the market is then built from that intent by hand.
        Intent marketIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(MarketPIPActivity.class.getName(), marketIntent.getComponent().getClassName());

        MarketPIPActivity market = Robolectric.buildActivity(MarketPIPActivity.class, marketIntent).setup().get();
        RecyclerView list = null;
        for (Fragment fragment : ((FragmentActivity) market).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EffectPipFragment) {
                list = fragment.getView().findViewById(R.id.recycler_list);
            }
        }
        // list is reassigned inside the loop, so it is copied into a variable that the lambda
        // below is allowed to capture.
        RecyclerView frames = list;
        // Five rows: frame0, frame1 and frame2 plus skyframe and roseframe, which the pip tab test
        // in EffectsActivityTest also lists.
        await(() -> frames.getAdapter().getItemCount() == 5 ? true : null);
        // A broken download is offered again: its detail screen downloads it.
        View rose = row(frames, "roseframe");
        // roseframe is on disk but cut short, so its row is labelled free rather than apply.
        assertEquals(app.getString(R.string.free_txt), ((TextView) rose.findViewById(R.id.btn_item)).getText().toString());
        rose.performClick();
        Intent detail = shadowOf(market).getNextStartedActivity();
        assertEquals(EffectPIPDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("roseframe", ((FilterItem) detail.getSerializableExtra("market")).name);
        // A ready frame reopens the editor with it and closes the market.
        View skyRow = row(frames, "skyframe");
        assertEquals(app.getString(R.string.apply_txt), ((TextView) skyRow.findViewById(R.id.btn_item)).getText().toString());
        skyRow.performClick();
        Intent reopen = shadowOf(market).getNextStartedActivity();
        assertEquals(EffectPIPActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("skyframe", reopen.getStringExtra("zipFileName"));
        // The reopened editor keeps the "simple_camera" origin of the editor that opened the
        // market.
        assertEquals("simple_camera", reopen.getStringExtra("from"));
        assertTrue(market.isFinishing());

        // skyframe is 400x400 with a circle of radius 120 at (200, 200): (250, 250) lies about 71
        // from the centre and so inside the window, while (20, 20) lies about 255 away and shows
        // the green background colour.
        Bitmap shown = screen(launch(reopen));
        assertColor(Color.RED, at(shown, 400, 400, 250, 250));
        assertColor(Color.GREEN, at(shown, 400, 400, 20, 20));
    }

    @Test
    public void downloadedFrameIsUnpackedInsideItsFolderAndItsConfigRead() throws Exception {
        // A square frame with a picture background and a round window; one entry tries to leave
        // the frame's folder. Another frame has a colour that can't be read.
        new File(PipEditor.pipFilesDir).mkdirs();
        // The background is given as a picture, and the extra entry's name climbs two folders up.
        write(new File(PipEditor.pipFilesDir + "heart.zip"), frameZip("heart", "\"image\":\"back.png\"", "../../evil.txt"));
        // A three-character colour value, which the colour parsing is expected to reject.
        write(new File(PipEditor.pipFilesDir + "badcolour.zip"), frameZip("badcolour", "\"color\":\"#12\"", null));

        UriStash.stash(writePhoto());
        Intent intent = new Intent(app, EffectPIPActivity.class);
        intent.putExtra("zipFileName", "heart");
        intent.putExtra("stashUri", true);
        intent.putExtra("from", "beauty");
        EffectPIPActivity editor = launch(intent);

        RecyclerView frames = editor.findViewById(R.id.pip_frame_list);
        // Three frames with no zips written, as the first test expects, plus heart and badcolour.
        assertEquals(5, frames.getAdapter().getItemCount());
        // An entry in a folder named after the frame is unpacked below the frame's config
        // directory, keeping that folder.
        assertTrue(new File(PipEditor.getConfigDirPath(app, "heart") + "heart/shape.png").isFile());
        // The escaping entry must not have been written outside the frame's folder.
        assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
        Bitmap shown = screen(editor);
        // (180, 280) lies about 82 from the circle's centre, inside the radius of 120, so it shows
        // the photo.
        assertColor(Color.BLUE, at(shown, 400, 400, 180, 280));
        assertColor(Color.RED, at(shown, 400, 400, 220, 120));
        // Outside the round window: the background picture.
        assertColor(Color.GREEN, at(shown, 400, 400, 20, 20));
        assertColor(Color.GREEN, at(shown, 400, 400, 380, 380));

        // Clicking position 3 must produce the oops toast rather than a redrawn frame.
        frames.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertEquals(app.getString(R.string.oops), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    private EffectPIPActivity fromCamera(String frame) throws Exception {
        // Uses the EXIF-rotated 400x300 photo.
        return fromCamera(frame, writePhoto());
    }

    private EffectPIPActivity fromCamera(String frame, Uri photo) {
        Intent intent = new Intent(app, EffectPIPActivity.class);
        intent.putExtra("from", "simple_camera");
        intent.putExtra("zipFileName", frame);
        // The photo is passed as a uri string under imgUri, unlike the stash route the beauty
        // entry uses.
        intent.putExtra("imgUri", photo.toString());
        return launch(intent);
    }

    private static EffectPIPActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume; idle then runs the work those
        // steps posted.
        EffectPIPActivity editor = Robolectric.buildActivity(EffectPIPActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** A camera JPEG: stored 400x300, red top and blue bottom, EXIF "turn 90 degrees clockwise". */
    private Uri writePhoto() throws Exception {
        Uri uri = writePhoto(400, 300);
        // Uri.fromFile yields a file uri, so getPath is a real path that ExifInterface can rewrite
        // in place.
        ExifInterface exif = new ExifInterface(uri.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return uri;
    }

    /** A JPEG with no EXIF, red top half and blue bottom half. */
    private Uri writePhoto(int width, int height) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle covers rows 0 to height / 2, for example rows 0 to 150 of a 300-high
        // photo; the rest stays blue from eraseColor.
        new Canvas(photo).drawRect(0, 0, width, height / 2, red);
        // System.nanoTime gives each photo its own name, so a second photo in the same test does
        // not overwrite the first.
        File file = new File(app.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 95 shifts colours a little, which the 40-per-channel margin in
        // assertColor absorbs.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** A 400x400 frame pack: config.json, a round window, its background picture and a file in its own folder. */
    private static byte[] frameZip(String name, String background, String escaping) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // background is spliced in as raw JSON members, so passing "\"color\":\"#00FF00\""
        // produces "background":{"color":"#00FF00"}.
        entry(zip, "config.json", ("{\"identity\":\"" + name + "\",\"width\":400,\"height\":400,\"type\":\"pip\","
                + "\"background\":{" + background + "},\"cover\":\"back.png\",\"layoutsvg\":\"layout.svg\"}").getBytes("UTF-8"));
        // The window is a circle of radius 120 centred in the 400x400 frame, which is what the
        // inside and outside samples rely on.
        entry(zip, "layout.svg", "<svg><circle cx=\"200\" cy=\"200\" r=\"120\"/></svg>".getBytes("UTF-8"));
        entry(zip, "back.png", png(Color.GREEN));
        // The entry's folder carries the frame's name, which lets a test check where it was
        // unpacked.
        entry(zip, name + "/shape.png", png(Color.BLACK));
        // A null escaping adds no extra entry.
        if (escaping != null) {
            entry(zip, escaping, "outside".getBytes("UTF-8"));
        }
        // Closing writes the zip's central directory, so the bytes must be read only afterwards or
        // the archive is incomplete.
        zip.close();
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static byte[] png(int color) {
        // A solid 40x40 image; the frame code stretches it over the frame, so its size is not
        // checked.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] content) throws IOException {
        // The parent folder must already exist; callers make PipEditor.pipFilesDir first.
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
    }

    /** The picture area as drawn: the background view with the photo view over it. */
    private static Bitmap screen(Activity editor) {
        // The parent of pip_surface_view holds both the background view and the photo view, so
        // drawing it captures both layers.
        View area = (View) editor.findViewById(R.id.pip_surface_view).getParent();
        // The bitmap takes the area's laid-out size, which is why callers idle before drawing.
        Bitmap shot = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(shot));
        return shot;
    }

    /** The pixel showing point (x, y) of a frame of the given size, fitted to the picture's width and centred. */
    private static int at(Bitmap shown, float frameWidth, float frameHeight, float x, float y) {
        // The frame is fitted to the picture's width: with a 320-wide picture and a 600x800 frame,
        // scale is 0.533, so frame point (150, 300) maps to x = 160 + (150 − 300) × 0.533 = 80 and
        // y = height / 2 − 53.
        float scale = shown.getWidth() / frameWidth;
        return shown.getPixel(Math.round(shown.getWidth() / 2f + (x - frameWidth / 2) * scale),
                Math.round(shown.getHeight() / 2f + (y - frameHeight / 2) * scale));
    }

    private static void assertColor(int expected, int actual) {
        // Passes when every colour channel is within 39 of the expected value; alpha is never
        // compared.
        assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static Bitmap decode(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // decodeStream returns null when the file cannot be decoded, and the caller then fails
            // on its first pixel read.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for rows not laid out, so each
            // position is scrolled into view and laid out before it is read.
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares against the CharSequence without converting it to a String
            // first.
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_item)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the background work hands over a result (at most 10 s). */
    private static <T> T await(Callable<T> result) throws Exception {
        // 500 rounds of a 20 ms sleep give about 10 seconds plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            idle();
            // A null value means the work is not done yet, so callers map false to null.
            T value = result.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
