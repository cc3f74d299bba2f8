/*
 * Camera screen that adds a CameraFragment as its content once permissions are granted, records
 * the screen size in ScreenConfig and passes a requested output URI to the fragment. Filter or
 * sticker requests can arrive in the launching intent, in a later intent or in a sticker-detail
 * result. In each case readApplyExtras copies them into the public apply fields for the fragment.
 * Back is routed through the fragment, and a tap on recent photos replaces this screen with a
 * media preview.
 */
package com.ralderex.app.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.camera.core.config.ScreenConfig;
import com.ralderex.app.camera.preview.CameraFragment;
import com.ralderex.app.matisse.internal.entity.Album;

/**
 * The main camera screen, a host for CameraFragment. A filter ("beauty_type" filter with the code
 * in "apply_type") or sticker ("beauty_type" sticker with "use_sticker_id") sent by the market is
 * kept in the apply fields until the fragment applies it on resume.
 */
public class CameraActivity extends BaseCameraActivity implements CameraFragment.RecentClickListener {
    /**
     * Only results with this code, RESULT_OK and data are read for new apply extras.
     */
    private static final int REQUEST_STICKER_DETAIL = 10;

    public String applyType;
    public String applyFilterCode;
    /**
     * -1 means no sticker chosen.
     */
    public int applyStickerId = -1;
    public String fromSource;
    public boolean hasOperated;
    /** Set once a picture was taken on this screen. */
    public boolean pictureTaken;

    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so they are set before any of the base
        // class's setup runs.
        fromSource = getIntent().getStringExtra("from");
        readApplyExtras(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initAfterPermissionGranted() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScreenConfig.screenWidth = metrics.widthPixels;
        ScreenConfig.screenHeight = metrics.heightPixels;
        // A fragment restored with the activity is reused, so recreation does not add a second
        // one.
        cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, cameraFragment).commit();
        }
        // A caller that asks for the picture names the file it wants it in.
        cameraFragment.outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private void readApplyExtras(Intent intent) {
        String beautyType = intent.getStringExtra("beauty_type");
        // Any other or missing beauty_type leaves the fields as they were, and nothing is reset: a
        // sticker after a filter sets applyType to sticker but keeps the old applyFilterCode.
        if ("filter".equals(beautyType)) {
            applyType = beautyType;
            applyFilterCode = intent.getStringExtra("apply_type");
        } else if ("sticker".equals(beautyType)) {
            applyType = beautyType;
            applyStickerId = intent.getIntExtra("use_sticker_id", -1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent that first created the
        // screen.
        setIntent(intent);
        readApplyExtras(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_STICKER_DETAIL && resultCode == RESULT_OK && data != null) {
            readApplyExtras(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Back first closes an open panel of the fragment; the fragment then calls onBackPressed. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed whenever the fragment is attached, so the default back handling only
        // runs without it.
        if (keyCode == KeyEvent.KEYCODE_BACK && cameraFragment != null && cameraFragment.isAdded()) {
            cameraFragment.onBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The newest photos open in the preview, whose back button returns to a new camera. */
    @Override
    public void onRecentClick(Album album) {
        if (album == null) {
            return;
        }
        Intent intent = new Intent(this, MediaPreviewActivity.class);
        intent.putExtra("extra_album", album);
        intent.putExtra("from", "_from_camera_beauty");
        intent.putExtra("cameraFROM", "cameraFROM");
        startActivity(intent);
        finish();
    }
}
