/*
 * Starts GalleryMainActivity against MediaStoreProvider and photos written by GalleryTestDevice,
 * then uses it as a person would. The tests browse the album and album list, pick a photo for
 * calling screens, collect photos for the collage screen, select and delete, and move photos to
 * the vault. The "gallery_from" extra or the collage screen's own pick intent chooses the mode.
 * Loading runs off the main thread, so every launch and every action that changes files waits with
 * waitFor before it asserts. setUp resets the provider and shared picker settings so no test sees
 * another's state.
 */
package com.ralderex.app.main.activity;

import static com.ralderex.app.main.GalleryTestDevice.camera;
import static com.ralderex.app.main.GalleryTestDevice.cell;
import static com.ralderex.app.main.GalleryTestDevice.checked;
import static com.ralderex.app.main.GalleryTestDevice.photo;
import static com.ralderex.app.main.GalleryTestDevice.photoCount;
import static com.ralderex.app.main.GalleryTestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lionmobi.activeandroid.query.Select;
import com.ralderex.app.R;
import com.ralderex.app.album.vault.model.pojo.VaultFile;
import com.ralderex.app.grid.activity.GridActivity;
import com.ralderex.app.main.GalleryTestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryMainActivityTest {
    /**
     * Photos 1000 ms apart fall on the same day row and photos DAY apart on different rows; T0 is
     * only a fixed epoch-millisecond base.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long T0 = 1_600_000_000_000L;

    @Before
    public void setUp() {
        GalleryTestDevice.setUp();
    }

    /**
     * setup() takes the activity through create, start and resume. The wait ends once either photo
     * cells or the empty-album view appear, so a launch with no photos also returns.
     */
    private static GalleryMainActivity launch(Intent intent) throws InterruptedException {
        GalleryMainActivity activity = Robolectric.buildActivity(GalleryMainActivity.class, intent).setup().get();
        // Both a filled grid and an empty album end the wait, so one helper works whether or not
        // photos exist.
        waitFor(() -> photoCount(grid(activity)) > 0 || activity.findViewById(R.id.rl_no_picture).isShown());
        return activity;
    }

    private static GalleryMainActivity launch(String from) throws InterruptedException {
        return launch(new Intent(RuntimeEnvironment.getApplication(), GalleryMainActivity.class).putExtra("gallery_from", from));
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }


    @Test
    public void browseMyAlbumThenTheAlbumListAndAnAlbum() throws Exception {
        // a and a2 share a day, b is two days later, and c sits five days earlier in a
        // Pictures/Trip folder.
        photo(camera(), "a.jpg", T0);
        photo(camera(), "a2.jpg", T0 + 1000);
        photo(camera(), "b.jpg", T0 + 2 * DAY);
        photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"), "c.png", T0 - 5 * DAY);
        GalleryMainActivity activity = launch("from_main");
        RecyclerView grid = grid(activity);
        // Only the three Camera photos appear here; the Trip photo shows only inside its own
        // album.
        assertEquals(3, photoCount(grid));
        // 3 photos + 2 date rows = 5: one row for a and a2, one for b.
        assertEquals(5, grid.getAdapter().getItemCount()); // a date row above each day's photos
        assertEquals(activity.getString(R.string.gallery_main_my_album), activity.getTitle().toString());

        ((ViewPager) activity.findViewById(R.id.gallery_pager)).setCurrentItem(1);
        RecyclerView albums = (RecyclerView) activity.findViewById(R.id.rv_albums);
        waitFor(() -> albums.getChildCount() == 2);
        assertEquals("Camera(3)", ((TextView) albums.getChildAt(0).findViewById(R.id.album_name)).getText().toString());
        assertEquals("Trip(1)", ((TextView) albums.getChildAt(1).findViewById(R.id.album_name)).getText().toString());

        // Tapping an album's thumbnail swaps the album list for that album's media list and sets
        // the title to the folder name.
        albums.getChildAt(1).findViewById(R.id.media_thumbnail).performClick();
        RecyclerView media = (RecyclerView) activity.findViewById(R.id.rv_media);
        waitFor(() -> media.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, albums.getVisibility());
        assertEquals(1, photoCount(media));
        assertEquals("Trip", activity.getTitle().toString());

        // Back from an open album returns to the album list instead of finishing.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTapReturnsThePhotoToTheScreenThatPicks() throws Exception {
        // b is newest, so it is cell 0 for every caller.
        File newest = photo(camera(), "b.jpg", T0 + DAY);
        photo(camera(), "a.jpg", T0);
        for (String caller : new String[]{"BeautyActivity", "SimpleCameraActivity", "EffectPIPActivity"}) {
            GalleryMainActivity activity = launch(caller);
            RecyclerView grid = grid(activity);
            // Picking callers ignore long press, so nothing gets checked.
            cell(grid, 0).performLongClick(); // no multiple selection while picking
            assertFalse(caller, checked(grid, 0));

            cell(grid, 0).performClick();
            assertTrue(caller, activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Uri picked = shadowOf(activity).getResultIntent().getData();
            assertEquals(caller, "file", picked.getScheme());
            assertEquals(caller, newest.getAbsolutePath(), picked.getPath());
        }
    }

    @Test
    public void theCollageScreenGetsEveryTappedPhoto() throws Exception {
        photo(camera(), "a.jpg", T0);
        photo(camera(), "b.jpg", T0 + 1000);
        // Setting up the collage screen starts the gallery for a result; that same intent launches
        // the gallery here, so the mode comes from the collage screen itself.
        GridActivity collage = Robolectric.buildActivity(GridActivity.class).setup().get();
        Intent pick = shadowOf(collage).getNextStartedActivityForResult().intent;
        GalleryMainActivity gallery = launch(pick);
        cell(grid(gallery), 0).performClick();
        cell(grid(gallery), 1).performClick();
        cell(grid(gallery), 1).performClick(); // picked once only
        // Menu.FIRST + 5 returns the selection, a serializable list under "grid_selected_photos"
        // holding the two distinct photos.
        shadowOf(gallery).clickMenuItem(Menu.FIRST + 5);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(2, ((List<?>) result.getSerializableExtra("grid_selected_photos")).size());

        // Handing the result back must make the collage screen draw a bitmap into iv_grid_result,
        // which happens off the main thread.
        shadowOf(collage).receiveResult(pick, shadowOf(gallery).getResultCode(), result);
        ImageView view = (ImageView) collage.findViewById(R.id.iv_grid_result);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void longPressSelectsAndTheMenuDeletesTheSelection() throws Exception {
        File a = photo(camera(), "a.jpg", T0);
        File b = photo(camera(), "b.jpg", T0 + 1000);
        File c = photo(camera(), "c.jpg", T0 + 2000);
        GalleryMainActivity activity = launch("from_main");
        RecyclerView grid = grid(activity);
        // Newest first, so cell 0 is c, cell 1 b and cell 2 a. A long press starts selection and
        // the title shows selected/total, here 1/3.
        cell(grid, 0).performLongClick();
        assertEquals("1/3", activity.getTitle().toString());
        cell(grid, 2).performClick();
        cell(grid, 1).performClick();
        cell(grid, 1).performClick(); // a second tap unselects
        assertEquals("2/3", activity.getTitle().toString());
        assertTrue(checked(grid, 0) && !checked(grid, 1) && checked(grid, 2));

        // Menu.FIRST deletes. After 150 ms of looper time a progress dialog shows "2/2", and after
        // another 1300 ms both files are gone.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.multiple_photo_delete_dialog_message, "2/2"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(c.exists() || a.exists());
        // Once deletion finishes, the dialog closes, b alone is left and the title returns to the
        // album name, which ends selection.
        waitFor(() -> photoCount(grid) == 1 && !dialog.isShowing());
        assertTrue(b.exists());
        assertEquals(activity.getString(R.string.gallery_main_my_album), activity.getTitle().toString());
    }

    @Test
    public void deletingEveryPhotoClosesTheDialogAndShowsTheEmptyAlbum() throws Exception {
        File a = photo(camera(), "a.jpg", T0);
        GalleryMainActivity activity = launch("from_main");
        cell(grid(activity), 0).performLongClick();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // Removing the only photo must end on the empty-album view with the progress dialog
        // closed.
        waitFor(() -> activity.findViewById(R.id.rl_no_picture).isShown());
        assertFalse(a.exists());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moveToTheVaultEncodesTheSelectionAndKeepsWhatCannotMove() throws Exception {
        // Newest first, cell 0 is c and cell 1 is b. Both get selected, then b's file is deleted
        // on disk before the move starts.
        File a = photo(camera(), "a.jpg", T0);
        File b = photo(camera(), "b.jpg", T0 + 1000);
        File c = photo(camera(), "c.jpg", T0 + 2000);
        byte[] original = Files.readAllBytes(c.toPath());
        GalleryMainActivity activity = launch("from_main");
        RecyclerView grid = grid(activity);
        cell(grid, 0).performLongClick();
        cell(grid, 1).performClick();
        assertTrue(b.delete()); // gone before the move: it is unchecked and left out

        // Menu.FIRST + 1 moves to the vault. The missing b is unchecked and left alone, c is
        // moved, and a was never selected.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        assertTrue(checked(grid, 0));
        assertFalse(checked(grid, 1));
        waitFor(() -> !c.exists());
        waitFor(() -> photoCount(grid) == 1);
        assertTrue(a.exists());

        // Exactly one VaultFile row must exist, for c, in folder 1, keeping its original path and
        // display name.
        List<VaultFile> rows = new Select().from(VaultFile.class).execute();
        assertEquals(1, rows.size());
        VaultFile row = rows.get(0);
        assertEquals(c.getAbsolutePath(), row.sourcePath);
        assertEquals("c.jpg", row.displayName);
        assertEquals(1, row.folderId);
        byte[] encoded = Files.readAllBytes(new File(row.privacyPath).toPath());
        // The encoded copy has the original length, starts with the original's eighth byte and
        // matches from byte 8 on.
        assertEquals(original.length, encoded.length);
        assertEquals(original[7], encoded[0]); // the first eight bytes are rotated
        assertArrayEquals(Arrays.copyOfRange(original, 8, original.length),
                Arrays.copyOfRange(encoded, 8, encoded.length));
    }
}
