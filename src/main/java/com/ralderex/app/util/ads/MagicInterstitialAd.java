/*
 * Forwards checks, peeks and clearing to AdHeap under the key "MagicInterstitialAd"; the heap is
 * emptied only by clearHeap, never by retrieve.
 */
package com.ralderex.app.util.ads;

/**
 * The interstitial heap of the magic (art style) screens.
 */
public class MagicInterstitialAd {
    private static final String KEY = MagicInterstitialAd.class.getSimpleName();

    public static boolean hasAvailableAd() {
        return AdHeap.hasAvailableAd(KEY);
    }

    /**
     * The newest ad in the heap, or null when it is empty.
     */
    public static Object retrieve() {
        return AdHeap.retrieve(KEY);
    }

    public static void clearHeap() {
        AdHeap.clearHeap(KEY);
    }
}
