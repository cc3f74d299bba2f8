// Stand-in for the Audience Network class the code names g, an interstitial: every load answers "no ad".
package com.facebook.ads;

import android.content.Context;

public class g extends NoFillAd {
    public g(Context context, String placementId) {
    }

    /** Shows nothing and says so. */
    public boolean show() {
        return false;
    }
}
