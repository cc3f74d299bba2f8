// Stand-in for the filter library's camera helper: static camera state over android.hardware.Camera.
package com.lionmobi.cfilter.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraHelper {
    private static int mCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static Camera camera;
    private static int openedCameraId = -1;
    private static volatile boolean safeToTakePicture;
    private static String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private static int metricsWidth;
    private static int metricsHeight;

    public static int getmCameraID() {
        return mCameraID;
    }

    public static void setmCameraID(int cameraId) {
        mCameraID = cameraId;
    }

    public static Camera getCamera() {
        return camera;
    }

    public static boolean isSafeToTakePiture() {
        return safeToTakePicture;
    }

    public static void setSafeToTakePiture(boolean safe) {
        safeToTakePicture = safe;
    }

    public static void setMetricsWidth(int width) {
        metricsWidth = width;
    }

    public static void setMetricsHeight(int height) {
        metricsHeight = height;
    }

    public static int getMetricsWidth() {
        return metricsWidth;
    }

    public static int getMetricsHeight() {
        return metricsHeight;
    }

    public static boolean isFlashSupported() {
        if (camera == null) {
            return false;
        }
        try {
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String getFlashMode() {
        return flashMode;
    }

    /** Cycles off, auto, on and applies the mode to the open camera when it has a flash. */
    public static void switchFlashMode() {
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            flashMode = Camera.Parameters.FLASH_MODE_ON;
        } else {
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
        applyFlashMode();
    }

    /**
     * Selects the other camera when the device has two. The open camera is released; the caller
     * opens the new one through the controller.
     */
    public static int switchCamera() {
        if (Camera.getNumberOfCameras() > 1) {
            releaseCamera();
            mCameraID = mCameraID == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        return mCameraID;
    }

    /**
     * Opens the camera with the given id (keeping it if that one is already open), shows its
     * preview on the holder and starts it. Returns null when the camera cannot be opened.
     */
    public static synchronized Camera openCamera(int cameraId, SurfaceHolder holder) {
        mCameraID = cameraId;
        if (camera != null && openedCameraId == cameraId) {
            return camera;
        }
        releaseCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            return null;
        }
        openedCameraId = cameraId;
        try {
            if (holder != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        applyFlashMode();
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            releaseCamera();
            return null;
        }
        safeToTakePicture = true;
        return camera;
    }

    public static synchronized void releaseCamera() {
        safeToTakePicture = false;
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException ignored) {
            }
            camera = null;
            openedCameraId = -1;
        }
    }

    private static void applyFlashMode() {
        if (!isFlashSupported()) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        } catch (RuntimeException ignored) {
        }
    }
}
