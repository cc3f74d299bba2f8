/*
 * Hands the showing of the stashed interstitial to AdStyle2Activity, started from the application
 * context and given the simple class name of InterstitialAd, "InterstitialAd".
 */
package com.ralderex.app.common.preload;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.activity.AdStyle2Activity;
import com.ralderex.app.util.ads.InterstitialAd;

/**
 * Shows the interstitial AdPreloader keeps, after a screen has finished its work.
 */
public class PreAdManager {
    private static PreAdManager instance;

    public static synchronized PreAdManager getInstance() {
        if (instance == null) {
            instance = new PreAdManager();
        }
        return instance;
    }

    /**
     * Does nothing while the InterstitialAd heap is empty.
     */
    public void tryShowPreAd() {
        AdStyle2Activity.start(MagicPhotoApplication.getInstance(), InterstitialAd.class.getSimpleName());
    }
}
