package com.ralderex.app.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.ralderex.app.camera.util.scene.SceneManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.media.MediaStoreProvider;

/**
 * The phone the camera tests run on: a back and a front camera, an accelerometer, external storage
 * at the device's path (the camera code names "/storage/emulated/0/DCIM/Camera"), its MediaStore,
 * and optionally the permissions already granted.
 */
public class CameraTestDevice {
    public static final String STORAGE = "/storage/emulated/0";
    public static final File CAMERA_DIR = new File(STORAGE + "/DCIM/Camera");

    public static void setUp(boolean grantPermissions) {
        // Each test is a fresh process: no camera open, the singletons not yet made.
        CameraHelper.releaseCamera();
        CameraHelper.setmCameraID(0);
        ReflectionHelpers.setStaticField(SceneManager.class, "instance", null);
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE));
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(STORAGE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The photos in the camera album now. */
    public static List<File> photos() {
        File[] files = CAMERA_DIR.listFiles();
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
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /**
     * Robolectric lists every file below an asset folder with its sub-path ("love/1.png"); a
     * device lists the folder's own entries ("love").
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class DeviceAssetList extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws java.io.IOException {
            String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
            if (all == null) {
                return null;
            }
            Set<String> names = new LinkedHashSet<>();
            for (String name : all) {
                int slash = name.indexOf('/');
                names.add(slash > 0 ? name.substring(0, slash) : name);
            }
            return names.toArray(new String[0]);
        }
    }
}
