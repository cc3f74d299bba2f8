/*
 * Shows the photo whose URI came as the intent data and offers two ways on. The edit button opens
 * BeautyActivity with the URI, and any other registered click opens FaceBeautyActivity. Either way
 * this screen finishes.
 */
package com.ralderex.app.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.beauty.activity.FaceBeautyActivity;
import com.ralderex.app.common.activity.BaseActivity2;

/**
 * Shows the photo just taken by the camera, with the way on to the editor or to face retouch.
 * Back returns to the camera.
 */
public class BeautyCameraPreview2Activity extends BaseActivity2 implements View.OnClickListener {
    private Uri photoUri;

    public static void start(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, BeautyCameraPreview2Activity.class);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_camera_preview2);
        photoUri = getIntent().getData();
        if (photoUri != null) {
            // Without a URI nothing is loaded, and onClick ignores both buttons.
            Glide.with(this).load(photoUri).into((ImageView) findViewById(R.id.iv_preview));
        }
        findViewById(R.id.btn_preview_edit).setOnClickListener(this);
        findViewById(R.id.btn_preview_retouch).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (photoUri == null) {
            return;
        }
        if (v.getId() == R.id.btn_preview_edit) {
            Intent intent = new Intent(this, BeautyActivity.class);
            intent.putExtra("beauty_input_uri", photoUri);
            intent.putExtra("from", "lion_camera_shortcut");
            startActivity(intent);
        } else {
            FaceBeautyActivity.start(this, photoUri);
        }
        // Finishing takes this screen off the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back starts a new camera screen instead of the default back handling, then closes this
        // one.
        startActivity(new Intent(this, CameraActivity.class));
        finish();
    }
}
