/*
 * Two paths lead from an ad to its container. An instance made by the builder inflates one of its
 * layouts in loadAd and registers the ad with it. The static nativeView builds the network's own
 * view without a layout, for AdBannerGroup and NativeAdInflater. Both paths end in fillAdView, the
 * single place that puts a view into a container and shows it.
 */
package com.ralderex.app.common.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duapps.ad.DuNativeAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

/**
 * Turns an ad object into a view and puts it into a screen's ad container. A native ad gets the
 * layout set for its network (Facebook the base layout; AdMob and Baidu their own, or the base one
 * when unset) and is registered with it; a banner is already a view and is used as it is.
 */
public class AdViewFiller {
    private final Context context;
    private final int baseLayoutResId;
    private final int admobLayoutResId;
    private final int baiduLayoutResId;
    private final AdClickRules fbAdClickController;

    private AdViewFiller(AdViewBuilder builder) {
        context = builder.context;
        baseLayoutResId = builder.baseLayoutResId;
        admobLayoutResId = builder.admobLayoutResId;
        baiduLayoutResId = builder.baiduLayoutResId;
        fbAdClickController = builder.fbAdClickController;
    }

    /**
     * Anything that is already a View, such as a banner, is returned untouched, with no layout and
     * no registration.
     */
    public View loadAd(Object ad) {
        if (ad instanceof View) {
            return (View) ad;
        }
        // DuNativeAd uses baiduLayoutResId, a Facebook NativeAd uses baseLayoutResId, and every
        // other object uses admobLayoutResId. A value of 0 means unset and falls back to the base
        // layout, so with admobLayoutResId 0 an AdMob ad gets baseLayoutResId.
        int layout = baseLayoutResId;
        if (ad instanceof DuNativeAd) {
            layout = baiduLayoutResId != 0 ? baiduLayoutResId : baseLayoutResId;
        } else if (!(ad instanceof NativeAd)) {
            layout = admobLayoutResId != 0 ? admobLayoutResId : baseLayoutResId;
        }
        // Inflated without a parent, so the root's layout attributes from the XML are not applied,
        // and addView later gives the view default layout parameters.
        View view = LayoutInflater.from(context).inflate(layout, null);
        if (ad instanceof NativeAd) {
            if (fbAdClickController != null) {
                fbAdClickController.register((NativeAd) ad, view);
            } else {
                ((NativeAd) ad).registerViewForInteraction(view);
            }
        } else if (ad instanceof DuNativeAd) {
            ((DuNativeAd) ad).registerViewForInteraction(view);
        } else if (ad instanceof com.google.android.gms.ads.formats.NativeAd) {
            // An AdMob ad is wrapped in the network's ad view with the inflated layout as its
            // child, and the wrapper is returned. Any other class falls through and gets the bare
            // view with no registration.
            NativeAdView adView = gmsAdView(context, (com.google.android.gms.ads.formats.NativeAd) ad);
            adView.addView(view);
            return adView;
        }
        return view;
    }

    /**
     * Shows adView alone in container. A null view leaves the container as it is.
     */
    public static void fillAdView(ViewGroup container, View adView) {
        if (container == null || adView == null) {
            return;
        }
        // A view can have only one parent, and addView throws for a view that still has one. A
        // view moved between containers is therefore detached first.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clearing first keeps exactly one ad in the container.
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }

    public static void fillBaiduView(ViewGroup container, View adView) {
        fillAdView(container, adView);
    }

    /**
     * Puts any ad the loaders deliver into container through filler.
     */
    public static void updateItemAd(Object ad, AdViewFiller filler, FrameLayout container) {
        // A null ad, a null filler or a null container changes nothing.
        if (ad == null || filler == null) {
            return;
        }
        fillAdView(container, filler.loadAd(ad));
    }

    /**
     * The network's own view for a native ad, for containers without a layout of ours; null for
     * objects the ad networks here can't draw.
     */
    static View nativeView(Context context, Object ad) {
        if (ad instanceof NativeAd) {
            MediaView media = new MediaView(context);
            media.setNativeAd((NativeAd) ad);
            ((NativeAd) ad).registerViewForInteraction(media);
            return media;
        }
        if (ad instanceof com.google.android.gms.ads.formats.NativeAd) {
            return gmsAdView(context, (com.google.android.gms.ads.formats.NativeAd) ad);
        }
        if (ad instanceof DuNativeAd) {
            FrameLayout frame = new FrameLayout(context);
            ((DuNativeAd) ad).registerViewForInteraction(frame);
            return frame;
        }
        return null;
    }

    private static NativeAdView gmsAdView(Context context, com.google.android.gms.ads.formats.NativeAd ad) {
        // Any AdMob ad that is not a content ad gets the app-install view.
        NativeAdView adView = ad instanceof NativeContentAd ? new NativeContentAdView(context) : new NativeAppInstallAdView(context);
        adView.setNativeAd(ad);
        return adView;
    }

    public static class AdViewBuilder {
        private Context context;
        private int baseLayoutResId;
        private int admobLayoutResId;
        private int baiduLayoutResId;
        private AdClickRules fbAdClickController;

        public AdViewBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AdViewBuilder setBaseLayoutResId(int baseLayoutResId) {
            this.baseLayoutResId = baseLayoutResId;
            return this;
        }

        public AdViewBuilder setAdmobLayoutResId(int admobLayoutResId) {
            this.admobLayoutResId = admobLayoutResId;
            return this;
        }

        public AdViewBuilder setBaiduLayoutResId(int baiduLayoutResId) {
            this.baiduLayoutResId = baiduLayoutResId;
            return this;
        }

        public AdViewBuilder setFbAdClickController(AdClickRules fbAdClickController) {
            this.fbAdClickController = fbAdClickController;
            return this;
        }

        public AdViewFiller build() {
            return new AdViewFiller(this);
        }
    }
}
