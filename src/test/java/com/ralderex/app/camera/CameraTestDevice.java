/*
 * Puts the shared test phone into a fresh camera state and reads its camera album, so camera tests
 * can tell which photos a test added. setUp has to run before a camera screen opens. It releases
 * any open camera, selects camera 0, clears SceneManager's static instance and then calls
 * TestDevice.setUp. idle and until drive Robolectric's paused main looper, so results posted back
 * from background threads get delivered.
 */
package com.ralderex.app.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.ralderex.app.TestDevice;
import com.ralderex.app.camera.util.scene.SceneManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The camera tests' phone (TestDevice) with no camera open yet, and the photos in its camera album. */
public class CameraTestDevice {
    public static final File CAMERA_DIR = new File(TestDevice.STORAGE + "/DCIM/Camera");

    public static void setUp(boolean grantPermissions) {
        // Each test is a fresh process: no camera open, the singletons not yet made.
        CameraHelper.releaseCamera();
        CameraHelper.setmCameraID(0);
        ReflectionHelpers.setStaticField(SceneManager.class, "instance", null);
        TestDevice.setUp(grantPermissions);
    }

    /** The photos in the camera album now. */
    public static List<File> photos() {
        File[] files = CAMERA_DIR.listFiles();
        // listFiles gives null while the album folder does not exist, so an empty list is returned
        // instead; copying into an ArrayList makes the result mutable for removeAll in newPhotos.
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    /** The photos in the camera album that are not in before. */
    public static List<File> newPhotos(List<File> before) {
        List<File> result = photos();
        result.removeAll(before);
        return result;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (at most 10 s) for work on other threads, running the main thread meanwhile. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of a 10 ms sleep give the 10 s bound; each round first runs due main-thread
        // tasks, because results from other threads are often posted there.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue(condition.call());
    }
}
