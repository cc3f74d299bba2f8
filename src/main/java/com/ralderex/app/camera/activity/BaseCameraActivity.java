/*
 * Gates camera screens on storage and camera permissions. onCreate either calls the subclass hook
 * initAfterPermissionGranted at once or opens a permission screen. That screen's result comes back
 * through onActivityResult and leads either to the same hook or to finishing with RESULT_CANCELED.
 * An orientation tracker runs between onResume and onStop, and getPhotoRotation reads it to
 * compute how far a capture must be turned.
 */
package com.ralderex.app.camera.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.ralderex.app.camera.util.OrientationTracker;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.common.activity.RuntimePermissionActivity;

public abstract class BaseCameraActivity extends BaseActivity2 {

	/**
	 * Request code that onActivityResult matches to recognize the result of the permission screen.
	 */
	private final int permissionRequestCode = 1;

	protected OrientationTracker orientationTracker;

	private void hideSystemUi() {
		// The flag value depends on the platform level, with a different set from KitKat on;
		// either value goes unchanged to the decor view.
		int systemUiFlags = 775;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			systemUiFlags = 4870;
		}
		getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
	}



	private void requestCameraPermissions() {
		RuntimePermissionActivity.startActivity(this, permissionRequestCode,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
	}

	public boolean checkPermission() {

		// True only when all three permissions asked for by requestCameraPermissions are granted;
		// if any one is missing, onCreate opens the permission screen.
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Combines the camera sensor's mounting angle with the last device orientation the tracker
	 * remembered, or 0 when there is no tracker. Back camera: sensor 90 and device 90 give
	 * (90+90)%360 = 180. The front camera subtracts instead and adds 360 to stay non-negative:
	 * sensor 270 and device 90 give (270-90+360)%360 = 180.
	 */
	protected int getPhotoRotation () {
		int degrees = 0;
		if (orientationTracker != null) {
			degrees = orientationTracker.getRememberedNormalOrientation();
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(CameraHelper.getmCameraID(), info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// compensate the mirror
			result = (info.orientation - degrees + 360) % 360;
		} else { // back-facing
			result = (info.orientation + degrees) % 360;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case permissionRequestCode: {
				// Granted only when the permission screen returns RESULT_OK with its boolean extra
				// set and a fresh check confirms all three permissions. Any other outcome,
				// including a null intent, cancels and closes this screen.
				boolean isGranted = false;
				if (resultCode == RESULT_OK
						&& data != null
						&& data.hasExtra("requested_permission")
						&& data.getBooleanExtra("requested_permission", false)) {
					if (checkPermission()) {
						isGranted = true;
					}
				}

				if (isGranted) {
					Log.d("jsmith", "CameraActivity页面动态权限申请成功！");
					initAfterPermissionGranted();
				} else {
					Log.d("jsmith", "CameraActivity页面动态权限申请失败！");
					setResult(RESULT_CANCELED);
					finish();
				}
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public abstract void initAfterPermissionGranted();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientationTracker = new OrientationTracker(this);

		// Each time system UI visibility changes, the flags are applied again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				hideSystemUi();
			}
		});

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// When permissions are already held, the hook runs inside this onCreate, before the body
		// of a subclass's own onCreate.
		if (!checkPermission()) {
			requestCameraPermissions();
		} else {
			initAfterPermissionGranted();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (orientationTracker!=null) {
			// Enabled here and disabled in onStop, so orientation is tracked only between resume
			// and stop.
			orientationTracker.enable();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (orientationTracker!=null) {
			orientationTracker.disable();
		}
	}
}
