// Stand-in for the Audience Network class the code names k, a native ad.
package com.facebook.ads;

import android.content.Context;

public class k extends NativeAd {
    public k(Context context, String placementId) {
        super(context, placementId);
    }
}
