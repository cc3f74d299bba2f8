/*
 * Fragment base that keeps an OrientationTracker enabled only between onResume and onPause. It
 * combines the tracker's remembered orientation with the current camera's mount orientation into a
 * photo rotation.
 */
package com.ralderex.app.camera.preview;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.ralderex.app.camera.util.OrientationTracker;

/**
 * Base of camera fragments: tracks the device orientation while resumed, so a taken picture can
 * be turned upright.
 */
public class CameraRotationFragment extends Fragment {
    private OrientationTracker orientationTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationTracker = new OrientationTracker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationTracker.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationTracker.disable();
    }

    /**
     * Degrees 0 to 359 to turn the picture of the current camera upright, the camera mount
     * orientation combined with the device orientation (mirrored for the front camera).
     */
    protected int getPhotoRotation() {
        // Without a tracker the device counts as upright, 0 degrees.
        int degrees = orientationTracker != null ? orientationTracker.getRememberedNormalOrientation() : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraHelper.getmCameraID(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Adding 360 keeps the front-camera value non-negative. Example: mount 270 and device
            // 90 give 180; a back camera with mount 90 and device 90 also gives 180.
            return (info.orientation - degrees + 360) % 360;
        }
        return (info.orientation + degrees) % 360;
    }
}
