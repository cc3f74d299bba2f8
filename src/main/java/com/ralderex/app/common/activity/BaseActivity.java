/*
 * Activity base with helpers over the launch intent's source extras. It also offers an optional
 * receiver for the system's close-dialogs broadcast, logged through AnalyticsUtils. The receiver
 * is registered on the given context and must be unregistered on the same one, and at most one is
 * held at a time.
 */
package com.ralderex.app.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import com.ralderex.app.util.AnalyticsUtils;

/**
 * Base of the editing screens. Answers where the screen was opened from ("from" and "ever_from"
 * extras) and reports presses of the home key while a screen has its receiver registered.
 */
public class BaseActivity extends AppCompatActivity {
    private BroadcastReceiver homeReceiver;

    public String from() {
        return getIntent() == null ? null : getIntent().getStringExtra("from");
    }

    public String everFrom() {
        return getIntent() == null ? null : getIntent().getStringExtra("ever_from");
    }

    public boolean isFrom(String source) {
        // A null source never matches, even when the extra is missing too.
        return source != null && source.equals(from());
    }

    public boolean isEverFrom(String source) {
        return source != null && source.equals(everFrom());
    }

    /**
     * The system closes its dialogs with reason "homekey" when the home key is pressed; that press
     * is logged as "pageName-Home".
     */
    public void registerHomeReceiver(Context context, final String pageName) {
        if (homeReceiver != null) {
            // A second call while a receiver is held does nothing, so the first page name stays in
            // use.
            return;
        }
        homeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    AnalyticsUtils.logEvent(ctx, pageName + "-Home");
                }
            }
        };
        context.registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregisterHomeReceiver(Context context) {
        if (homeReceiver != null) {
            try {
                context.unregisterReceiver(homeReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            // Cleared even when unregistering failed, so a later register starts afresh.
            homeReceiver = null;
        }
    }
}
