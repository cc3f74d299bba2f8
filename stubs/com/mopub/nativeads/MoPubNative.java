// Stand-in for the MoPub native ad request: every request answers "no ad".
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {
    private final NativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, NativeNetworkListener listener) {
        this.listener = listener;
    }

    /** Answers "no ad" on the main thread through the listener. */
    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeFail("no fill");
                }
            }
        });
    }

    public interface NativeNetworkListener {
        void onNativeLoad(BaseNativeAd ad);

        void onNativeFail(String error);
    }
}
