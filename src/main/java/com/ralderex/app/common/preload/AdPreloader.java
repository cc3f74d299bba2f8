/*
 * Starts at most one Facebook interstitial load at a time and moves a loaded ad into the
 * InterstitialAd stash; request marks a load in flight and is cleared by done once the load
 * succeeds or fails, so the next tryPreLoadAd can start again.
 */
package com.ralderex.app.common.preload;

import com.facebook.ads.AdListener;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.utils.AdIds;
import com.ralderex.app.util.ads.InterstitialAd;

/**
 * Keeps the general interstitial ready: an ad that loads goes to the InterstitialAd heap, where
 * the screens and PreAdManager find it.
 */
public class AdPreloader {
    private static AdPreloader instance;

    /**
     * Non-null exactly while a load runs; guarded by this object's lock, like tryPreLoadAd and
     * done.
     */
    private com.facebook.ads.InterstitialAd request;

    public static synchronized AdPreloader getInstance() {
        if (instance == null) {
            instance = new AdPreloader();
        }
        return instance;
    }

    /**
     * Asks for an interstitial unless one is already held or on its way.
     */
    public synchronized void tryPreLoadAd() {
        if (request != null || InterstitialAd.hasAvailableAd()) {
            return;
        }
        request = new com.facebook.ads.InterstitialAd(MagicPhotoApplication.getInstance(), AdIds.FbAdIds.PRELOAD_INTERSTITIAL.id);
        request.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Object ad) {
                InterstitialAd.stash(ad);
                done();
            }

            @Override
            public void onError(Object ad, String error) {
                // A failed load only clears the request; no retry follows until tryPreLoadAd is
                // called again.
                done();
            }

            @Override
            public void onAdClicked(Object ad) {
            }
        });
        request.loadAd();
    }

    private synchronized void done() {
        request = null;
    }
}
