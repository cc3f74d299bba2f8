/*
 * Launch point for a stored interstitial. start opens this screen only when AdHeap has an ad for
 * the key; onCreate then takes the ad out, clears the heap and finishes at once.
 */
package com.ralderex.app.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.ads.InterstitialAd;
import com.ralderex.app.util.ads.AdHeap;

/**
 * Shows the interstitial kept in the heap named by the key (a heap class's simple name, such as
 * "InterstitialAd" or "AdStyle2Key"), empties that heap and closes.
 */
public class AdStyle2Activity extends Activity {
    private static final String EXTRA_KEY = "heap_key";

    /**
     * Opens nothing while that heap is empty.
     */
    public static void start(Context context, String key) {
        if (context == null || !AdHeap.hasAvailableAd(key)) {
            return;
        }
        Intent intent = new Intent(context, AdStyle2Activity.class).putExtra(EXTRA_KEY, key);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(EXTRA_KEY);
        Object ad = AdHeap.retrieve(key);
        // The heap is cleared before the loaded check, so an ad that has not finished loading is
        // dropped, not kept.
        AdHeap.clearHeap(key);
        if (ad instanceof InterstitialAd && ((InterstitialAd) ad).isAdLoaded()) {
            ((InterstitialAd) ad).show();
        }
        finish();
    }
}
