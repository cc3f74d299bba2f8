// Stand-in for the DU ad listener: how a native ad request answers its caller.
package com.duapps.ad;

public interface DuAdListener {
    void onAdLoaded(DuNativeAd ad);

    void onError(DuNativeAd ad, String error);

    void onClick(DuNativeAd ad);
}
