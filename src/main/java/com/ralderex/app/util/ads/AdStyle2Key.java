/*
 * Checks whether AdHeap holds an ad under the key "AdStyle2Key", this class's simple name.
 */
package com.ralderex.app.util.ads;

/**
 * The heap of the interstitial that the market detail screens show through AdStyle2Activity.
 */
public class AdStyle2Key {
    private static final String KEY = AdStyle2Key.class.getSimpleName();

    public static boolean hasAvailableAd() {
        return AdHeap.hasAvailableAd(KEY);
    }
}
