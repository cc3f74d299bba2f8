/*
 * Shows the app's launcher icon centred on an otherwise empty screen, hides the action bar and
 * schedules its own finish after SHOW_MILLIS, 1.5 seconds.
 */
package com.ralderex.app.main.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.ralderex.app.common.activity.BaseActivity2;

/**
 * A short launch splash (the app icon) shown over a screen opened from outside the app, such as
 * the lock screen; it then closes and uncovers that screen.
 */
public class SplashActivity extends BaseActivity2 {
    private static final long SHOW_MILLIS = 1500;
    /**
     * Created on the main thread, so the delayed finish runs there.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.CENTER);
        logo.setImageResource(getApplicationInfo().icon);
        setContentView(logo);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SHOW_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending finish if the screen is left early, so it does not run after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
