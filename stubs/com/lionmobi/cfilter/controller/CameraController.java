// Stand-in for the filter library's camera controller: opens the device camera and, for a picture, hands back a plain grey bitmap as a device camera gives it: the preview size in the sensor's orientation.
package com.lionmobi.cfilter.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.lionmobi.cfilter.engine.FilterEngine;
import com.lionmobi.cfilter.widget.LionCameraSurface;

public class CameraController extends FilterEngine {
    public interface CameraDisplayCallback {
        void surfaceChanged();

        void onError();

        void onPictureTaken(Bitmap picture);
    }

    private final Activity activity;
    private final LionCameraSurface surface;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraDisplayCallback callback;
    private int beautyLevel;

    public CameraController(Activity activity, LionCameraSurface surface) {
        this.activity = activity;
        this.surface = surface;
    }

    public void setDisplayCallback(CameraDisplayCallback callback) {
        this.callback = callback;
    }

    public void setFilterBeautyLevel(int level) {
        beautyLevel = level;
    }

    /** Opens (or keeps) the camera with this id; the surface is reported ready, or an error, on the main thread. */
    public void onResume(int cameraId) {
        final Camera camera = CameraHelper.openCamera(cameraId, surface == null ? null : surface.getHolder());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (camera != null) {
                    callback.surfaceChanged();
                } else {
                    callback.onError();
                }
            }
        });
    }

    public void onPause() {
        CameraHelper.releaseCamera();
    }

    public void onDestroy() {
        CameraHelper.releaseCamera();
        mainHandler.removeCallbacksAndMessages(null);
        callback = null;
    }

    /**
     * Takes a picture: a plain bitmap of the preview size turned to the open camera's sensor
     * orientation, delivered on the main thread (null when no camera is open). The callers rotate
     * it upright themselves, so rotation is not applied here.
     */
    public void savePicture(final Camera.ShutterCallback shutter, int rotation) {
        final Bitmap picture = CameraHelper.getCamera() == null ? null : createPicture();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (callback != null) {
                    callback.onPictureTaken(picture);
                }
            }
        });
    }

    private Bitmap createPicture() {
        int width = CameraHelper.getMetricsWidth();
        int height = CameraHelper.getMetricsHeight();
        if (width <= 0 || height <= 0) {
            width = surface == null ? 0 : surface.getWidth();
            height = surface == null ? 0 : surface.getHeight();
        }
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = width * 4 / 3;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraHelper.getmCameraID(), info);
        if (info.orientation % 180 != 0) {
            int upright = width;
            width = height;
            height = upright;
        }
        Bitmap picture = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        return picture;
    }
}
