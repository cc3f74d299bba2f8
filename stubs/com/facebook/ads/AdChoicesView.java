// Stand-in for the Audience Network ad-choices icon: it shows only for a loaded ad, which never comes.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        setVisibility(ad != null && ad.isAdLoaded() ? VISIBLE : GONE);
    }
}
