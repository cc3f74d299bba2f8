/*
 * Gives every market screen a home-key receiver, registered under the screen's simple class name
 * at creation and removed at destruction, plus a method to drop the receiver earlier. It also
 * carries the hasOperated flag and an entry data slot for subclasses.
 */
package com.ralderex.app.market.activity;

import android.os.Bundle;

import com.ralderex.app.common.activity.BaseActivity;

/**
 * Base of the market screens. Home-key presses are reported while the screen lives, until
 * unRegisterDialogHomePressListener() or onDestroy.
 */
public class MarketBaseActivity extends BaseActivity {
    /** Set once the user pressed an action on the screen. */
    public boolean hasOperated = false;
    protected Object mEntryData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, so the base activity is set up first.
        registerHomeReceiver(this, getClass().getSimpleName());
    }

    public void unRegisterDialogHomePressListener() {
        unregisterHomeReceiver(this);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so the receiver is removed before the base teardown.
        unRegisterDialogHomePressListener();
        super.onDestroy();
    }
}
