// Stand-in for the Google Mobile Ads native ad loader: every load answers "no ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;

public class AdLoader {
    private final Listener listener;

    /**
     * The library builds an AdLoader with AdLoader.Builder and loads through loadAd(AdRequest).
     */
    public AdLoader(Context context, String adUnitId, Listener listener) {
        this.listener = listener;
    }

    /** Answers "no ad" on the main thread through the listener. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad("no fill");
                }
            }
        });
    }

    public interface Listener {
        void onNativeAdLoaded(NativeAd ad);

        void onAdFailedToLoad(String reason);

        void onAdClicked();
    }
}
