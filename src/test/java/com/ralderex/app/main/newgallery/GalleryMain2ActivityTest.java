/*
 * Drives GalleryMain2Activity under Robolectric on a fake device. GalleryTestDevice writes photos
 * with chosen timestamps and offers grid helpers for cells, photo counts, tick state and polling.
 * The activity is launched in one of two ways: as a picker whose calling activity is
 * FaceBeautyActivity, or through its own start helper as the home screen does. The tests cover
 * picking a photo, multi-select delete, moving photos to the vault, the album tab, and recreating
 * the screen while a delete is still on show. Moves into the vault are confirmed by reading the
 * VaultFile table with Select.
 */
package com.ralderex.app.main.newgallery;

import static com.ralderex.app.main.GalleryTestDevice.camera;
import static com.ralderex.app.main.GalleryTestDevice.cell;
import static com.ralderex.app.main.GalleryTestDevice.checked;
import static com.ralderex.app.main.GalleryTestDevice.photo;
import static com.ralderex.app.main.GalleryTestDevice.photoCount;
import static com.ralderex.app.main.GalleryTestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lionmobi.activeandroid.query.Select;
import com.ralderex.app.R;
import com.ralderex.app.album.vault.model.pojo.VaultFile;
import com.ralderex.app.beauty.activity.FaceBeautyActivity;
import com.ralderex.app.main.GalleryTestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryMain2ActivityTest {
    /**
     * Base photo time in milliseconds. Offsets of 1000 ms keep photos on one day in a fixed order,
     * while 24 * 3600 * 1000 puts a photo on the next day so that it gets its own date row.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Before
    public void setUp() {
        // Runs before every test, so each test begins from whatever state GalleryTestDevice.setUp
        // leaves.
        GalleryTestDevice.setUp();
    }

    /** Started as FaceBeautyActivity asks for a picture, or (caller null) as the home screen and camera start it. */
    private static GalleryMain2Activity launch(Class<? extends Activity> caller) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryMain2Activity.class);
        ActivityController<GalleryMain2Activity> controller;
        // In picker mode the caller's simple name goes in gallery_from, and the shadow records the
        // caller as the calling activity, which is where setResult sends its answer.
        if (caller != null) {
            intent.putExtra("gallery_from", caller.getSimpleName());
            controller = Robolectric.buildActivity(GalleryMain2Activity.class, intent);
            shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), caller));
        } else {
            // Without a caller, the activity's own start helper builds the intent, and the test
            // replays the intent the application recorded, so the activity sees exactly the extras
            // that start sets.
            GalleryMain2Activity.start(RuntimeEnvironment.getApplication());
            controller = Robolectric.buildActivity(GalleryMain2Activity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        GalleryMain2Activity activity = controller.setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Photos load asynchronously. The wait ends when the grid shows photos or the empty-album
        // view is shown, so launch also returns for an album with no photos.
        waitFor(() -> photoCount(grid) > 0 || activity.findViewById(R.id.rl_no_picture).isShown());
        return activity;
    }

    /**
     * Every row in the VaultFile table; one row is expected per file moved into the vault.
     */
    private static List<VaultFile> rows() {
        return new Select().from(VaultFile.class).execute();
    }

    @Test
    public void theFaceRetouchPickerShowsMyAlbumAndReturnsTheTappedPhoto() throws Exception {
        photo(camera(), "a.jpg", T0);
        File b = photo(camera(), "b.jpg", T0 + 24 * 3600 * 1000L);
        photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"), "c.jpg", T0);
        GalleryMain2Activity activity = launch(FaceBeautyActivity.class);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Only the two camera photos appear on this tab; c.jpg, in Pictures/Trip, belongs to
        // another album.
        assertEquals(2, photoCount(grid));
        assertEquals(4, grid.getAdapter().getItemCount()); // a date row above each day's photos

        // Cell 0 is b.jpg, the newer photo, so the grid runs newest first. In picker mode a tap
        // finishes the activity with RESULT_OK and a file: Uri of the photo's path.
        cell(grid, 0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri picked = shadowOf(activity).getResultIntent().getData();
        assertEquals("file", picked.getScheme());
        assertEquals(b.getAbsolutePath(), picked.getPath());
    }

    @Test
    public void myAlbumSelectsDeletesAndMovesToTheVault() throws Exception {
        // Five photos one second apart on the same day, so cells 0 to 4 hold e, d, c, b and a.
        File a = photo(camera(), "a.jpg", T0);
        File b = photo(camera(), "b.jpg", T0 + 1000);
        File c = photo(camera(), "c.jpg", T0 + 2000);
        photo(camera(), "d.jpg", T0 + 3000);
        File e = photo(camera(), "e.jpg", T0 + 4000);
        GalleryMain2Activity activity = launch(null);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // A long press on e starts selection and ticks it. Two taps on d leave it unticked, and
        // the tap on a ticks it, giving the title "2/5" (selected/total).
        cell(grid, 0).performLongClick();
        cell(grid, 1).performClick();
        cell(grid, 1).performClick(); // a second tap unselects
        cell(grid, 4).performClick();
        assertEquals("2/5", activity.getTitle().toString());
        // Menu.FIRST is delete. After 150 ms the progress dialog shows "2/2", meaning both
        // selected photos have been handled.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.multiple_photo_delete_dialog_message, "2/2"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Once both files are gone and the dialog has closed, 5 - 2 = 3 photos remain and the
        // title drops back to the album name, which shows selection mode has ended.
        waitFor(() -> photoCount(grid) == 3 && !dialog.isShowing());
        assertFalse(e.exists() || a.exists());
        assertEquals(activity.getString(R.string.gallery_main_my_album), activity.getTitle().toString());

        cell(grid, 1).performLongClick(); // c
        cell(grid, 2).performClick(); // b
        assertTrue(b.delete()); // gone before the move: unticked and left out
        // Menu.FIRST + 1 moves the ticked photos to the vault.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        // Straight after the menu tap, c stays ticked, and b is unticked because its file no
        // longer exists.
        assertTrue(checked(grid, 1));
        assertFalse(checked(grid, 2));
        // Only c is moved, so there is one vault row and one photo, d, left in the grid. The row
        // records c's old path as sourcePath.
        waitFor(() -> rows().size() == 1 && photoCount(grid) == 1);
        assertFalse(c.exists());
        assertEquals(c.getAbsolutePath(), rows().get(0).sourcePath);
    }

    @Test
    public void theAlbumTabOpensAnAlbumWhosePhotosMoveToTheVaultOrOpenInFaceRetouch() throws Exception {
        photo(camera(), "a.jpg", T0);
        File t1 = photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"), "t1.jpg", T0);
        File t2 = photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"), "t2.jpg", T0 + 1000);
        GalleryMain2Activity activity = launch(null);
        ((ViewPager) activity.findViewById(R.id.gallery_pager)).setCurrentItem(1);
        assertEquals(activity.getString(R.string.gallery_main_other_album), activity.getTitle().toString());
        RecyclerView albums = (RecyclerView) activity.findViewById(R.id.rv_albums);
        waitFor(() -> albums.getChildCount() == 2);
        // Trip, with two photos, is listed above Camera, with one; the count is shown in brackets
        // after the name.
        assertEquals("Trip(2)", ((TextView) albums.getChildAt(0).findViewById(R.id.album_name)).getText().toString());
        assertEquals("Camera(1)", ((TextView) albums.getChildAt(1).findViewById(R.id.album_name)).getText().toString());
        // Tapping an album's thumbnail fills rv_media with that album's photos and sets the title
        // to the album name.
        albums.getChildAt(0).findViewById(R.id.media_thumbnail).performClick();
        RecyclerView media = (RecyclerView) activity.findViewById(R.id.rv_media);
        waitFor(() -> media.getVisibility() == View.VISIBLE && photoCount(media) == 2);
        assertEquals("Trip", activity.getTitle().toString());

        // Cell 0 is t2, the newer photo. A long press selects it, giving "1/2".
        cell(media, 0).performLongClick();
        assertEquals("1/2", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        waitFor(() -> rows().size() == 1 && photoCount(media) == 1);
        assertFalse(t2.exists());
        assertEquals(t2.getAbsolutePath(), rows().get(0).sourcePath);

        // After the move only t1 remains. A plain tap outside selection mode starts
        // FaceBeautyActivity with t1's file Uri as data.
        cell(media, 0).performClick();
        Intent retouch = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceBeautyActivity.class.getName(), retouch.getComponent().getClassName());
        assertEquals(Uri.fromFile(t1), retouch.getData());
    }

    @Test
    public void anAlbumDeleteStillOnShowWhenTheScreenTurnsEndsWithoutACrash() throws Exception {
        photo(camera(), "a.jpg", T0);
        File t1 = photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"), "t1.jpg", T0);
        File t2 = photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"), "t2.jpg", T0 + 1000);
        GalleryMain2Activity activity = launch(null);
        ((ViewPager) activity.findViewById(R.id.gallery_pager)).setCurrentItem(1);
        RecyclerView albums = (RecyclerView) activity.findViewById(R.id.rv_albums);
        waitFor(() -> albums.getChildCount() == 2);
        albums.getChildAt(0).findViewById(R.id.media_thumbnail).performClick();
        RecyclerView media = (RecyclerView) activity.findViewById(R.id.rv_media);
        waitFor(() -> media.getVisibility() == View.VISIBLE && photoCount(media) == 2);

        // Selects t2, the newest photo in Trip, and taps delete.
        cell(media, 0).performLongClick();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // deleted; the count stays up 1.2 s
        // Recreating the activity while the count is still on show, then running the clock 1500 ms
        // past its 1.2 s, must end without an exception. Only t2 is deleted.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(t2.exists());
        assertTrue(t1.exists());
    }
}
