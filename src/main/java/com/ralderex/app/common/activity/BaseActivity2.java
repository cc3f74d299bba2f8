/*
 * Activity base whose one helper colours the status bar from a colour resource.
 */
package com.ralderex.app.common.activity;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the main, preview and camera screens.
 */
public class BaseActivity2 extends AppCompatActivity {

    public void setStatusBarColor(int colorRes) {
        // The window status bar colour exists from Lollipop on; older versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }
}
