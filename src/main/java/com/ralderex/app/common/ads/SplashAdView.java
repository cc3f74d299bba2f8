/*
 * Holds one container per ad network and fills it on demand: each init method wraps the loaded
 * native ad in a view from AdViewFiller.nativeView, using the stored activity, and passes that
 * view to AdViewFiller.fillAdView with the matching container. Nothing here chooses the network;
 * the caller picks the method for the ad it received.
 */
package com.ralderex.app.common.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.duapps.ad.DuNativeAd;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Puts the splash screen's native ad into the container for its network.
 */
public class SplashAdView {
    private final Activity activity;
    private final LinearLayout fbContainer;
    private final FrameLayout admobContainer;
    private final FrameLayout baiduContainer;

    public SplashAdView(Activity activity, LinearLayout fbContainer, FrameLayout admobContainer, FrameLayout baiduContainer) {
        this.activity = activity;
        this.fbContainer = fbContainer;
        this.admobContainer = admobContainer;
        this.baiduContainer = baiduContainer;
    }

    public void initFbAdView(NativeAd ad) {
        AdViewFiller.fillAdView(fbContainer, AdViewFiller.nativeView(activity, ad));
    }

    /**
     * Both AdMob formats, app install and content, go into the same admobContainer.
     */
    public void initAppInstallAdView(NativeAppInstallAd ad) {
        AdViewFiller.fillAdView(admobContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void initContentAdView(NativeContentAd ad) {
        AdViewFiller.fillAdView(admobContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void initBaiduAdView(DuNativeAd ad) {
        AdViewFiller.fillAdView(baiduContainer, AdViewFiller.nativeView(activity, ad));
    }
}
