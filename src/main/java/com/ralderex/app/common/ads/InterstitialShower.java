/*
 * Only a Facebook InterstitialAd can be shown. Any other object returns false without touching the
 * counter.
 */
package com.ralderex.app.common.ads;

import com.facebook.ads.InterstitialAd;
import com.ralderex.app.common.utils.PreferenceUtils;

/**
 * Shows an interstitial taken from a heap, within the daily limit that counter keeps.
 */
public class InterstitialShower {

    /**
     * Returns true when the ad was shown, and then counts it. An empty heap (null), a day whose
     * limit is reached, or an ad that is not ready shows nothing and returns false.
     */
    public static boolean showHeapInterstitial(Object ad, PreferenceUtils.InterstitialCounter counter) {
        if (ad == null || !counter.isAvailable2Call()) {
            return false;
        }
        // The checks run in this order, so the counter is consulted before the ad, and increase is
        // reached only after show returns true.
        if (ad instanceof InterstitialAd && ((InterstitialAd) ad).isAdLoaded() && ((InterstitialAd) ad).show()) {
            counter.increase();
            return true;
        }
        return false;
    }
}
