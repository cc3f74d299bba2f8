/*
 * Displays the picture passed as "image_uri" and offers two actions: sharing it through the system
 * chooser and returning to the main screen. The optional "start_type" extra hides the home button
 * when it is StartType.OnlyShareResult; without that extra the button shows.
 */
package com.ralderex.app.main.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralderex.app.R;
import com.ralderex.app.common.activity.BaseActivity;

/**
 * Shows a finished picture ("image_uri") with a share button and a way back to the main screen.
 */
public class EditResultActivity extends BaseActivity implements View.OnClickListener {

    public enum StartType {
        OnlyShareResult
    }

    protected Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_result);
        // May be null when the extra is missing; the image then stays empty and share does
        // nothing.
        imageUri = getIntent().getParcelableExtra("image_uri");
        ImageView imageView = (ImageView) findViewById(R.id.iv_result);
        if (imageUri != null) {
            Glide.with(this).load(imageUri).into(imageView);
        }
        findViewById(R.id.btn_result_share).setOnClickListener(this);
        View home = findViewById(R.id.btn_result_home);
        home.setOnClickListener(this);
        // A share-only start leaves the user where they came from.
        home.setVisibility(getIntent().getSerializableExtra("start_type") == StartType.OnlyShareResult ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_result_share) {
            if (imageUri != null) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Lets the app picked in the chooser read the URI when it is a content URI owned
                // by this app.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.share_text)));
            }
        } else if (v.getId() == R.id.btn_result_home) {
            Intent intent = new Intent(this, NewMainActivity.class);
            intent.putExtra("Splash", false);
            // Removes the screens above an existing main screen in this task, and finish() closes
            // this one as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
