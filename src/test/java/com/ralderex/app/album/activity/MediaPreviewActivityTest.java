/*
 * Tests the full-screen photo preview, opened from the gallery grid and from a picture just saved.
 * setUp writes camera photos a, b and c one second apart, so the gallery shows them newest first
 * as c, b, a. openFromTheGallery taps one photo and builds the preview from the intent the gallery
 * started. open waits until the preview's adapter has pages. click returns the next activity the
 * preview started, so each button's target and extras can be checked.
 */
package com.ralderex.app.album.activity;

import static com.ralderex.app.main.GalleryTestDevice.camera;
import static com.ralderex.app.main.GalleryTestDevice.photo;
import static com.ralderex.app.main.GalleryTestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.main.activity.EditShareActivity;
import com.ralderex.app.main.GalleryTestDevice;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.utils.PictureSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {
    /**
     * Base time passed to photo(); only the one-second steps after it matter, because they fix the
     * newest-first order.
     */
    private static final long T0 = 1_600_000_000_000L;
    private File a, b, c;

    @Before
    public void setUp() throws Exception {
        GalleryTestDevice.setUp();
        a = photo(camera(), "a.jpg", T0);
        b = photo(camera(), "b.jpg", T0 + 1000);
        c = photo(camera(), "c.jpg", T0 + 2000);
    }

    /** Taps the k-th photo (newest first) of "my album" and opens the preview it starts. */
    private static MediaPreviewActivity openFromTheGallery(int k) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryMainActivity.class).putExtra("gallery_from", "from_main");
        GalleryMainActivity gallery = Robolectric.buildActivity(GalleryMainActivity.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recyclerview);
        // More than three items means the date row and all three photos are bound before a photo
        // is tapped.
        waitFor(() -> grid.getAdapter().getItemCount() > 3);
        // For example, k = 1 taps adapter position 2, which is b.
        grid.findViewHolderForAdapterPosition(k + 1).itemView.performClick(); // a date row comes first
        return open(shadowOf(gallery).getNextStartedActivity());
    }

    private static MediaPreviewActivity open(Intent intent) throws Exception {
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        // The adapter fills asynchronously, so the preview is returned only once it has at least
        // one page.
        waitFor(() -> preview.adapter.getCount() > 0);
        return preview;
    }

    private static String pageText(MediaPreviewActivity preview) {
        return ((TextView) preview.findViewById(R.id.pager_index_text)).getText().toString();
    }

    private static Intent click(MediaPreviewActivity preview, int id) {
        preview.findViewById(id).performClick();
        return shadowOf(preview).getNextStartedActivity();
    }

    @Test
    public void swipeFromTheTappedPhotoAndActOnThePageShown() throws Exception {
        // Tapping b opens page 2 of 3. Page index 2 is a, the oldest photo, and every action below
        // must carry a's Uri.
        MediaPreviewActivity preview = openFromTheGallery(1);
        assertEquals("2/3", pageText(preview));
        preview.pager.setCurrentItem(2);
        assertEquals("3/3", pageText(preview));
        Uri shown = Uri.fromFile(a);

        Intent share = click(preview, R.id.btn_recent_share);
        assertEquals(EditShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(shown, share.getParcelableExtra("image_uri"));
        assertEquals("share_from_album", share.getStringExtra("share_from"));

        Intent edit = click(preview, R.id.btn_recent_edit);
        assertEquals(BeautyActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shown, edit.getParcelableExtra("beauty_input_uri"));

        Intent magic = click(preview, R.id.btn_recent_magic);
        assertEquals(MagicLocalActivity.class.getName(), magic.getComponent().getClassName());
        assertEquals(shown, magic.getParcelableExtra("uri"));
        assertEquals(shown.toString(), magic.getStringExtra("uri_string"));

        Intent camera = click(preview, R.id.btn_camera);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("cameraBtn", camera.getStringExtra("from"));

        DetailsPhotoActivity details = Robolectric.buildActivity(DetailsPhotoActivity.class,
                click(preview, R.id.btn_recent_info)).setup().get();
        // The details text begins with the file name and then the full path on the next line.
        assertTrue(detailsText(details).startsWith("a.jpg\n" + a.getAbsolutePath()));
    }

    private static String detailsText(DetailsPhotoActivity details) {
        ViewGroup content = (ViewGroup) details.findViewById(android.R.id.content);
        // The text is taken from the first child of the content view's first child.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aPhotoWhoseRowIsGoneIsNotTakenForTheOneActedOnBefore() throws Exception {
        // Page 0 is c, and sharing from it gives c's Uri, so the buttons work before a's row
        // changes.
        MediaPreviewActivity preview = openFromTheGallery(0);
        assertEquals(Uri.fromFile(c), click(preview, R.id.btn_recent_share).getParcelableExtra("image_uri"));
        File away = new File(a.getParentFile(), ".a.jpg"); // a is indexed again under a new row
        assertTrue(a.renameTo(away));
        // The query runs while a is renamed away, so a's original row is gone when the file comes
        // back.
        RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        assertTrue(away.renameTo(a));
        preview.pager.setCurrentItem(2);
        // The page still holds a's old row. Share and magic then send no Uri at all, rather than
        // the file now indexed under the new row.
        assertNull(click(preview, R.id.btn_recent_share).getParcelableExtra("image_uri"));
        assertNull(click(preview, R.id.btn_recent_magic).getParcelableExtra("uri"));
    }

    @Test
    public void deletingTheLastPageKeepsThePagerOnTheNewLast() throws Exception {
        MediaPreviewActivity preview = openFromTheGallery(2);
        assertEquals("3/3", pageText(preview));
        preview.findViewById(R.id.btn_recent_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Deleting asks for confirmation first; the positive button confirms, and idling runs the
        // main-thread work the deletion posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.exists());
        // Three pages minus a leaves two, and the pager stays on the new last index 1 ("2/2")
        // instead of staying past the end. Index 0 is then c, the newest.
        assertEquals(2, preview.adapter.getCount());
        assertEquals("2/2", pageText(preview));
        preview.pager.setCurrentItem(0);
        assertEquals("1/2", pageText(preview));
        assertEquals(c.getAbsolutePath(), preview.adapter.getMediaItem(0).path);
    }

    @Test
    public void aSavedPictureOpensOnItsPageWithNoAdPageOrInterstitial() throws Exception {
        // A 4x4 bitmap is saved, and the preview opens in SaveResult mode with the saved Uri, as
        // the beauty editor sends it.
        Uri saved = PictureSaver.savePNGResult(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPreviewActivity.class)
                .putExtra("image_uri", saved)
                .putExtra("from", "_from_beauty")
                .putExtra("start_type", MediaPreviewActivity.ResultMode.SaveResult);
        MediaPreviewActivity preview = open(intent);
        // Four pages are the saved picture plus the three photos from setUp, with no ad page among
        // them.
        assertEquals(4, preview.adapter.getCount());
        for (int i = 0; i < 4; i++) {
            assertFalse(preview.adapter.getMediaItem(i).isAD());
        }
        // The pager opens on the saved picture, and it is page 1 of 4, so it sorts as the newest.
        assertEquals(saved.getPath(), preview.adapter.getMediaItem(preview.pager.getCurrentItem()).path);
        assertEquals("1/4", pageText(preview));
        // The preview started no other activity, so no interstitial screen was opened.
        assertNull(shadowOf(preview).getNextStartedActivity());
    }
}
