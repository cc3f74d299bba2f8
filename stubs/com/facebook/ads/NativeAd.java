// Stand-in for the Audience Network native ad: every load answers "no ad", so it never has content.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd {
    private AdListener listener;
    private View.OnTouchListener touchListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Answers "no ad" on the main thread through the listener. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, "no fill");
                }
            }
        });
    }

    /** No ad is ever loaded here. */
    public boolean isAdLoaded() {
        return false;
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

    public String getAdCoverImage() {
        return null;
    }
}
