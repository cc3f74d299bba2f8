// Stand-in part shared by the Audience Network ad stand-ins NativeAd and InterstitialAd: every load answers "no ad".
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class NoFillAd {
    private AdListener listener;

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Answers "no ad" on the main thread through the listener. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NoFillAd.this, "no fill");
                }
            }
        });
    }

    /** No ad is ever loaded here. */
    public boolean isAdLoaded() {
        return false;
    }
}
