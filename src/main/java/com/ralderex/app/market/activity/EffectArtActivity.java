/*
 * Hosts the art style market fragment alone and writes the caller's launch code into the static
 * EffectsActivity.launchFrom, which the art tab reads to route its choices. A result from the
 * detail screen opened with request 34 is passed straight back to this screen's caller.
 */
package com.ralderex.app.market.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralderex.app.R;
import com.ralderex.app.market.effect.EffectArtFragment;

/**
 * The art style market on its own. Its int "from" extra becomes the market launch code that the
 * art tab routes by (96: picked from the art screen).
 */
public class EffectArtActivity extends MarketBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, the same default EffectsActivity uses.
        EffectsActivity.launchFrom = getIntent().getIntExtra("from", 0);
        setTitle(R.string.magic_text);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, EffectArtFragment.newInstance(true)).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or empty results leave the market open.
        if (requestCode == 34 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
