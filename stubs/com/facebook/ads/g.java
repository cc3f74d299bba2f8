// Stand-in for the Audience Network class the code names g, an interstitial: every load answers "no ad".
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class g {
    private AdListener listener;

    public g(Context context, String placementId) {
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
                    listener.onError(g.this, "no fill");
                }
            }
        });
    }

    /** No ad is ever loaded here. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows nothing and says so. */
    public boolean show() {
        return false;
    }
}
