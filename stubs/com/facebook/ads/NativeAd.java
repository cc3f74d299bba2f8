// Stand-in for the Audience Network native ad: every load answers "no ad", so it never has content.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd extends NoFillAd {
    private View.OnTouchListener touchListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void registerViewForInteraction(View view) {
        view.setOnTouchListener(touchListener);
    }

    // With no ad there is no text or cover to give.
    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /**
     * The library's getAdCoverImage gives a NativeAd.Image, not a String.
     */
    public String getAdCoverImage() {
        return null;
    }
}
