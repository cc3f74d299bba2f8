/*
 * Test helper that works out, from the app's pip folder with the current external root cut off,
 * which root PipEditor's kept folder was built under. It then points the shadow external storage
 * at that root and deletes the app's external files folder.
 */
package com.ralderex.app.market.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.market.pip.PipEditor;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * PipEditor keeps the frames' folder in a static, taken from the external storage of whichever
 * test (of any class) first loaded it, while Robolectric gives each test new external folders.
 */
final class KeptPipFolder {
    private KeptPipFolder() {
    }

    /**
     * Moves this test's external storage to the root the kept folder lies under, so the editor and
     * the screens that read the folder from the storage agree, and empties the app's folder there
     * of what earlier tests left.
     */
    static void use(Context app) {
        String external = Environment.getExternalStoragePublicDirectory(null).getPath();
        // The pip folder's path past this test's external root, e.g. external /a/ext1 and folder
        // /a/ext1/x/pip give /x/pip; only the root's length is cut, so the folder is taken to
        // start with that root.
        String own = FileUtils.getFilesDirForPipFile(app).substring(external.length());
        String kept = PipEditor.pipFilesDir;
        // Fails, with the kept path as message, when the kept folder does not end in the same
        // relative part, as then no root gives both.
        assertTrue(kept, kept.endsWith(own));
        // The kept path minus the relative part is its root, e.g. kept /a/ext0/x/pip minus /x/pip
        // gives /a/ext0.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(kept.substring(0, kept.length() - own.length())).toPath());
        // Comes after the move above, and delete() removes the folder itself along with its
        // contents.
        delete(app.getExternalFilesDir(null));
    }

    /**
     * Depth first, children before their parent, since File.delete does not remove a directory
     * that still has entries; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
