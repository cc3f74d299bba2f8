/*
 * Routes each kind of ad to the container of its network. Facebook native ads and Facebook banners
 * share one container, both kinds of AdMob native ad and AdMob banners share a second, and MoPub
 * banners have the third. AdViewFiller.nativeView first turns a native ad into the network's own
 * view, while a banner is used as it is. AdViewFiller.fillAdView then replaces whatever the
 * container held and makes it visible. The builder is the only way to make a group, and every
 * value it sets is optional.
 */
package com.ralderex.app.common.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mopub.mobileads.MoPubView;

/**
 * An ad row with one container per network. The containers stay hidden until an ad is put into
 * one; an ad the networks here can't draw leaves its container hidden.
 */
public class AdBannerGroup {
    private final Activity activity;
    private final ViewGroup fbContainer;
    private final ViewGroup adMobContainer;
    private final ViewGroup moPubContainer;

    private AdBannerGroup(AdBannerBuilder builder) {
        activity = builder.activity;
        fbContainer = builder.fbContainer;
        adMobContainer = builder.adMobContainer;
        moPubContainer = builder.moPubContainer;
        // Hiding happens only here. A null container, one the builder never got, is skipped, and
        // fillAdView drops any ad later routed to it.
        hide(fbContainer);
        hide(adMobContainer);
        hide(moPubContainer);
    }

    private static void hide(ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * A second ad for the same container replaces the first, because fillAdView clears the
     * container before adding.
     */
    public void inflateAd(NativeAd ad) {
        AdViewFiller.fillAdView(fbContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void initAppInstallAdView(NativeAppInstallAd ad) {
        AdViewFiller.fillAdView(adMobContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void initContentAdView(NativeContentAd ad) {
        AdViewFiller.fillAdView(adMobContainer, AdViewFiller.nativeView(activity, ad));
    }

    public void addMopubBanner(MoPubView banner) {
        AdViewFiller.fillAdView(moPubContainer, banner);
    }

    public void addFbBanner(AdView banner) {
        AdViewFiller.fillAdView(fbContainer, banner);
    }

    public void addAdMobBanner(com.google.android.gms.ads.AdView banner) {
        AdViewFiller.fillAdView(adMobContainer, banner);
    }

    public static class AdBannerBuilder {
        private Activity activity;
        private ViewGroup fbContainer;
        private ViewGroup adMobContainer;
        private ViewGroup moPubContainer;

        public AdBannerBuilder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        public AdBannerBuilder setFbContainer(ViewGroup fbContainer) {
            this.fbContainer = fbContainer;
            return this;
        }

        public AdBannerBuilder setAdMobContainer(ViewGroup adMobContainer) {
            this.adMobContainer = adMobContainer;
            return this;
        }

        public AdBannerBuilder setMoPubContainer(ViewGroup moPubContainer) {
            this.moPubContainer = moPubContainer;
            return this;
        }

        public AdBannerGroup build() {
            return new AdBannerGroup(this);
        }
    }
}
