// Stand-in for the Audience Network media view: it shows only for a loaded ad, which never comes.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        setVisibility(ad != null && ad.isAdLoaded() ? VISIBLE : GONE);
    }
}
