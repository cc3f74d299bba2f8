/*
 * Checks ApiClient.downloadFile against the stub market server. The file is saved under the name
 * and folder the caller gives, and the outcome is reported to a main-thread Handler as Messages:
 * what 100 with arg1 100, then what 101 carrying the absolute file path, or a single what 102 when
 * the download fails. Handled messages are copied into a list, which the assertions read after the
 * main looper is idled.
 */
package com.ralderex.app.common.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralderex.app.WithMarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends WithMarketServer {
    private final List<Message> messages = new ArrayList<>();
    // As the detail screens do: a main-thread handler that reads what, arg1 and obj.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Message is copied because it is recycled after handleMessage returns.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @Test
    public void downloadFileWritesWhereTheCallerSaysWithProgressThenDone() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sticker/sticker_id118");
        // The sticker_id118 folder is not created by the test, so downloadFile must create it.
        ApiClient.downloadFile("http://market.example/sticker/118/2.png", "2.png", dir.getPath() + "/", handler);
        // Delivers the messages the download posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(dir, "2.png");
        Message last = messages.get(messages.size() - 1);
        assertEquals(101, last.what);
        assertEquals(file.getAbsolutePath(), last.obj);
        // The next-to-last message is what 100 with arg1 100, directly before the done message.
        assertEquals(100, messages.get(messages.size() - 2).what);
        assertEquals(100, messages.get(messages.size() - 2).arg1);
        assertTrue(file.length() > 0);
    }

    @Test
    public void failedDownloadReports102AndLeavesNoFile() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // This path fails on the stub server, and the folder here is passed without a trailing
        // separator.
        ApiClient.downloadFile("http://market.example/sticker/118/9.png", "9.png", dir.getPath(), handler);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message: no progress is reported before the failure, and no partial file
        // remains.
        assertEquals(1, messages.size());
        assertEquals(102, messages.get(0).what);
        assertFalse(new File(dir, "9.png").exists());
    }
}
