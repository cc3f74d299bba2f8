/*
 * Static helpers shared by the gallery tests. setUp routes MediaStore queries to
 * MediaStoreProvider and resets the shared picker config. photo writes small JPEGs with chosen
 * timestamps. waitFor polls a condition while advancing the main looper. photoCount, cell and
 * checked find photo cells in a grid's adapter by view type. Tests call setUp before each test and
 * waitFor after anything that loads on another thread.
 */
package com.ralderex.app.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralderex.app.R;
import com.ralderex.app.matisse.internal.entity.MatisseConfig;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreProvider;

/** The phone the gallery tests run on: its MediaStore, photos on its storage, and the galleries' photo grid. */
public class GalleryTestDevice {
    public static void setUp() {
        // Registers MediaStoreProvider under MediaStore.AUTHORITY so the app's MediaStore queries
        // reach it in the test process.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MatisseConfig.getInstance().reset(); // the shared picker settings of a fresh process
    }

    public static File camera() {
        // DCIM/Camera on public storage; it is not created here, but photo creates it on first
        // use.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** An 8x6 JPEG last modified at the given time. */
    public static File photo(File dir, String name, long time) throws Exception {
        // Creates missing folders so the first photo in a new album can be written; the result is
        // ignored, and an existing folder is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The modification time is what the tests use to order photos newest first and to put them
        // on separate date rows.
        file.setLastModified(time);
        return file;
    }

    /** Waits (at most about 5 s) for work on other threads, running the main thread meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds. Each round advances the main looper's clock by 10 ms (delayed posts
        // included) and sleeps 10 ms of real time so background threads can move forward. The
        // final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Photo cells (view type 2) in the grid. */
    public static int photoCount(RecyclerView grid) {
        int count = 0;
        // A null adapter counts as zero. Only items of view type 2 count, so date rows and other
        // kinds are skipped.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
            count += grid.getAdapter().getItemViewType(i) == 2 ? 1 : 0;
        }
        return count;
    }

    /** The k-th photo cell of the grid, newest first. */
    public static View cell(RecyclerView grid, int k) {
        // Idling first lets pending layout run so that view holders exist. k only goes down on
        // photo cells, so k = 1 is the second photo whatever rows lie between. A cell that is not
        // laid out makes findViewHolderForAdapterPosition return null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (grid.getAdapter().getItemViewType(i) == 2 && k-- == 0) {
                return grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no photo cell");
    }

    public static boolean checked(RecyclerView grid, int k) {
        // A cell counts as selected only while its media_check view is VISIBLE.
        return cell(grid, k).findViewById(R.id.media_check).getVisibility() == View.VISIBLE;
    }
}
