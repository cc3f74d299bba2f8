/*
 * Peeks at and clears the AdHeap list keyed "InterstitialHeapQuinary"; peeking leaves the ad in
 * place, so the same ad keeps coming back until clearHeap drops it.
 */
package com.ralderex.app.util.ads;

/**
 * The interstitial heap of the fifth source the main screen tries.
 */
public class InterstitialHeapQuinary {
    private static final String KEY = InterstitialHeapQuinary.class.getSimpleName();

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
