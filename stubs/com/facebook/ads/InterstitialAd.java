// Stand-in for the Audience Network interstitial ad: every load answers "no ad".
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends NoFillAd {
    public InterstitialAd(Context context, String placementId) {
    }

    /** Shows nothing and says so. */
    public boolean show() {
        // The library's show() displays a loaded ad and returns whether it did.
        return false;
    }
}
