/*
 * Hosts the PIP frame market fragment alone and publishes the caller's launch code and PIP source
 * in static fields for the market's frame screens to read. Both fields are cleared when the screen
 * is destroyed.
 */
package com.ralderex.app.market.activity;

import android.os.Bundle;

import com.ralderex.app.R;
import com.ralderex.app.market.effect.EffectPipFragment;

/**
 * The PIP frame market on its own. Entry type 112 means the PIP editor asked for another frame:
 * a ready frame then reopens the editor, which gets pipSource (the editor's own "from") back.
 */
public class MarketPIPActivity extends MarketBaseActivity {
    /**
     * Launch code of the current visit; 0 when the extra is absent or after the screen closes.
     */
    public static int entryType;
    /**
     * The editor's caller code from the "pip_source" extra; null when the intent has none, and
     * after the screen closes.
     */
    public static String pipSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryType = getIntent().getIntExtra("from", 0);
        pipSource = getIntent().getStringExtra("pip_source");
        setTitle(R.string.pip_text);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, EffectPipFragment.newInstance(getString(R.string.pip_text))).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // The codes describe this visit only; a later market visit starts clean.
        entryType = 0;
        pipSource = null;
        super.onDestroy();
    }
}
