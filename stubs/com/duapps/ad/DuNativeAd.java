// Stand-in for the DU native ad: every load answers "no ad".
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DuNativeAd {
    private DuAdListener listener;

    public DuNativeAd(Context context, String placementId) {
    }

    public void setListener(DuAdListener listener) {
        this.listener = listener;
    }

    /** Answers "no ad" on the main thread through the listener. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(DuNativeAd.this, "no fill");
                }
            }
        });
    }

    /** With no ad there is nothing for the view to open. */
    public void registerViewForInteraction(View view) {
    }
}
