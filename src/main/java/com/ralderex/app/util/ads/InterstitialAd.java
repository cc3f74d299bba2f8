/*
 * Puts ads into AdHeap and checks it under the key "InterstitialAd"; null ads are ignored, so only
 * a real ad makes hasAvailableAd true.
 */
package com.ralderex.app.util.ads;

/**
 * The heap of the general interstitial, which AdPreloader fills and which the screens show first.
 */
public class InterstitialAd {
    private static final String KEY = InterstitialAd.class.getSimpleName();

    public static boolean hasAvailableAd() {
        return AdHeap.hasAvailableAd(KEY);
    }

    public static void stash(Object ad) {
        AdHeap.stash(KEY, ad);
    }
}
