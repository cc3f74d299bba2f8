/*
 * Each method turns the ad into the network's own view through AdViewFiller.nativeView and puts it
 * in a container through fillAdView, replacing any earlier ad there. The containers' visibility is
 * left alone until then, and fillAdView makes the container visible.
 */
package com.ralderex.app.common.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Puts a header native ad into the Facebook or the AdMob container of a list header.
 */
public class NativeAdInflater {
    private final Activity activity;
    private final LinearLayout fbContainer;
    private final FrameLayout admobContainer;

    /**
     * Either container may be null, and ads meant for a null container are dropped without error.
     */
    public NativeAdInflater(Activity activity, LinearLayout fbContainer, FrameLayout admobContainer) {
        this.activity = activity;
        this.fbContainer = fbContainer;
        this.admobContainer = admobContainer;
    }

    public void inflateAd(NativeAd ad) {
        AdViewFiller.fillAdView(fbContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void initAppInstallAdView(NativeAppInstallAd ad) {
        AdViewFiller.fillAdView(admobContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void initContentAdView(NativeContentAd ad) {
        AdViewFiller.fillAdView(admobContainer, AdViewFiller.nativeView(activity, ad));
    }
}
