/*
 * Activity that requests a set of runtime permissions and reports the outcome to the caller of
 * startActivity as an activity result, using its own fixed code for the permission request.
 */
package com.ralderex.app.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for the given permissions and finishes with RESULT_OK; the boolean extra
 * "requested_permission" tells whether every one of them was granted.
 */
public class RuntimePermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 1;

    public static void startActivity(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, RuntimePermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        // The caller's requestCode only labels the returned result; the permission request itself
        // always uses REQUEST_CODE.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restored from saved state, so a recreated screen does not issue the request
        // twice.
        if (savedInstanceState == null) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            if (permissions == null || permissions.length == 0) {
                // No permissions asked counts as all granted.
                finishWith(true);
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as not granted; a single
        // denial is enough to fail.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        finishWith(granted);
    }

    private void finishWith(boolean granted) {
        Intent data = new Intent();
        data.putExtra("requested_permission", granted);
        // RESULT_OK is set even on denial; callers check the boolean extra.
        setResult(RESULT_OK, data);
        finish();
    }
}
