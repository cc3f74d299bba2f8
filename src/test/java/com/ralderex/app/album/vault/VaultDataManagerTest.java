/*
 * Checks the vault from start to finish under Robolectric. A photo of random bytes is written to
 * the public camera folder, hidden through VaultDataManager by its file URI into folder 1, and
 * then looked up by that folder. The source file must be gone. The stored row must keep the
 * original absolute path and a creation time taken during the call. The stored bytes must differ
 * from the original, yet EncryptedImageLoader's fetcher must give back exactly the original bytes.
 */
package com.ralderex.app.album.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.bumptech.glide.Priority;
import com.ralderex.app.album.vault.model.pojo.VaultFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VaultDataManagerTest {

    @Test
    public void aHiddenFileIsScrambledOnDiskAndReadsBackWholeThroughTheLoaderWhateverItsName() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        // File URIs escape the plus, the space and the percent sign in this name. Comparing
        // sourcePath with the absolute path below therefore checks that the escaped URI string was
        // turned back into the real path.
        File photo = new File(dir, "a+b 100%.jpg");
        byte[] data = new byte[64];
        // The fixed seed gives the same 64 bytes on every run.
        new Random(3).nextBytes(data);
        Files.write(photo.toPath(), data);
        long before = System.currentTimeMillis();
        assertTrue(VaultDataManager.getInstance().imageToPrivacy(Uri.fromFile(photo).toString(), 1));
        assertFalse(photo.exists());

        List<VaultFile> hidden = VaultDataManager.getInstance().getPrivacyFileByFolderId(1);
        assertEquals(1, hidden.size());
        VaultFile row = hidden.get(0);
        assertEquals(photo.getAbsolutePath(), row.sourcePath);
        assertTrue(row.createTime >= before && row.createTime <= System.currentTimeMillis()); // a date
        byte[] stored = Files.readAllBytes(new File(row.privacyPath).toPath());
        assertFalse(Arrays.equals(data, stored));

        InputStream in = new EncryptedImageLoader().getResourceFetcher(row.privacyPath, 0, 0).loadData(Priority.NORMAL);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // With a 16-byte buffer the 64 bytes arrive over several reads, so data the stream hands
        // out in pieces is still gathered whole. The loop ends on -1 at the end of the stream, and
        // also on a read of zero bytes.
        byte[] buffer = new byte[16];
        for (int n; (n = in.read(buffer)) > 0; ) {
            read.write(buffer, 0, n);
        }
        assertArrayEquals(data, read.toByteArray());
    }
}
