/*
 * One shared instance serves every caller. AdViewFiller calls register with the view it has just
 * inflated, in place of registering a Facebook native ad by default.
 */
package com.ralderex.app.common.ads;

import android.view.View;

import com.facebook.ads.NativeAd;

/**
 * Which part of a filled Facebook native ad view takes the ad's clicks.
 */
public class AdClickRules {
    private static final AdClickRules MAGIC_GUIDE_RESULT = new AdClickRules();

    /**
     * The rule of the result and detail screens: the whole ad view takes clicks.
     */
    public static AdClickRules getMagicGuideResultRule() {
        return MAGIC_GUIDE_RESULT;
    }

    void register(NativeAd ad, View adView) {
        ad.registerViewForInteraction(adView);
    }
}
