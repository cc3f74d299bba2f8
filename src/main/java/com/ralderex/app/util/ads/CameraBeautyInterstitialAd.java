/*
 * Delegates to AdHeap under the key "CameraBeautyInterstitialAd"; a retrieved ad stays in place,
 * so hasAvailableAd remains true until clearHeap runs.
 */
package com.ralderex.app.util.ads;

/**
 * The interstitial heap of the front-camera beauty shots.
 */
public class CameraBeautyInterstitialAd {
    private static final String KEY = CameraBeautyInterstitialAd.class.getSimpleName();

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
