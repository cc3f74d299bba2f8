/*
 * Makes Robolectric answer as a phone would. The static setUp registers two cameras, sets both
 * external storage paths and their mounted state, adds an accelerometer, installs
 * MediaStoreProvider and can grant the camera and storage permissions. The nested shadows change
 * two Robolectric answers: how asset folders are listed and how MediaStore loads a bitmap.
 * MediaReflector lets the bitmap shadow call the framework's own method body.
 */
package com.ralderex.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import stubs.media.MediaStoreProvider;
import stubs.renderscript.RenderScriptOnCpu;

/**
 * The phone the app runs on, for StartApp and the tests. The host shadows below (inherited by
 * subclasses through @Config) make Robolectric answer as a phone does; setUp gives it a back and
 * a front camera, an accelerometer, external storage at the device's path (the camera code names
 * "/storage/emulated/0/DCIM/Camera"), its MediaStore, and optionally the permissions granted.
 */
@Config(shadows = {TestDevice.DeviceAssetList.class, TestDevice.DecodedMediaBitmap.class,
        RenderScriptOnCpu.BitmapAllocation.class, RenderScriptOnCpu.BlurOnCpu.class})
public abstract class TestDevice {
    // Both the external storage directory and the public directory are set to this root, so paths
    // built from either one land under it.
    public static final String STORAGE = "/storage/emulated/0";

    public static void setUp(boolean grantPermissions) {
        // The cameras are keyed by their facing constants and report sensor rotations of 90 and
        // 270 degrees, so code that reads CameraInfo.orientation sees different values for back
        // and front.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE));
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(STORAGE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The provider is registered under MediaStore.AUTHORITY, so ContentResolver calls on
        // MediaStore Uris reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        if (grantPermissions) {
            // Permissions stay ungranted unless asked for, so tests can also exercise the denied
            // path.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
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
            // A null listing from the base shadow is passed through unchanged.
            String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
            if (all == null) {
                return null;
            }
            Set<String> names = new LinkedHashSet<>();
            for (String name : all) {
                int slash = name.indexOf('/');
                // Only the part before the first slash is kept. For example, "love/1.png",
                // "love/2.png" and "x.png" become "love" and "x.png". The LinkedHashSet drops the
                // duplicate and keeps first-seen order. A slash at index 0 leaves the name whole.
                names.add(slash > 0 ? name.substring(0, slash) : name);
            }
            return names.toArray(new String[0]);
        }
    }

    /** Robolectric answers getBitmap with a blank 100x100 bitmap; a device decodes the Uri's image. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodedMediaBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) {
            // @Direct runs the framework's own getBitmap body rather than the shadowed one. That
            // body opens the Uri through the resolver and decodes the image, instead of calling
            // this shadow again.
            return reflector(MediaReflector.class).getBitmap(cr, url);
        }
    }

    // @Static is required because MediaStore.Images.Media.getBitmap is a static method.
    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver cr, Uri url);
    }
}
