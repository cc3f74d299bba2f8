/*
 * Tests VaultFileEncoder's scrambling of a file in place, on temporary files. Encode moves the
 * eighth byte to the front of the first eight, and decode undoes it. Files of eight bytes or fewer
 * are left alone, and neither call may leave a descriptor open on the file.
 */
package com.ralderex.app.album.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VaultFileEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The TemporaryFolder rule deletes the fresh file after each test.
     */
    private File write(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void encodeRotatesTheFirstEightBytesAndDecodeRestoresThem() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        File f = write(data);
        VaultFileEncoder.getInstance().encode(f);
        // Worked through: bytes 1 to 7 each shift one place right and byte 8 wraps to the front,
        // giving 8,1,2,3,4,5,6,7. Bytes 9 and 10 stay where they were.
        assertArrayEquals(new byte[]{8, 1, 2, 3, 4, 5, 6, 7, 9, 10}, Files.readAllBytes(f.toPath()));
        VaultFileEncoder.getInstance().decode(f);
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void filesOfEightBytesOrLessStayAsTheyAre() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        File f = write(data);
        VaultFileEncoder.getInstance().encode(f);
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
        VaultFileEncoder.getInstance().decode(f);
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void encodeAndDecodeLeaveTheFileClosed() throws Exception {
        File f = write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        VaultFileEncoder.getInstance().encode(f);
        VaultFileEncoder.getInstance().decode(f);
        int open = 0;
        // /proc/self/fd lists this process's open descriptors as links, so the count needs a
        // Linux-like system. Each link that resolves to f counts as one.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().equals(f.getCanonicalPath()) ? 1 : 0; // a descriptor on f
        }
        assertEquals(0, open);
    }
}
