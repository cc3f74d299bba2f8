package com.ralderex.app.common.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.g;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.util.ads.BeautyInterstitialAd;
import com.ralderex.app.util.ads.InterstitialHeapQuinary;
import com.ralderex.app.util.ads.MagicInterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialShowerTest {

    @Test
    public void emptyHeapsAndUnloadedAdsShowNothingAndCountNothing() {
        PreferenceUtils.InterstitialCounter counter = new PreferenceUtils.InterstitialCounter(
                PreferenceUtils.getLocalVarShared(RuntimeEnvironment.getApplication()), "shown_", 1);
        assertNull(MagicInterstitialAd.retrieve());
        assertNull(BeautyInterstitialAd.retrieve());
        assertNull(InterstitialHeapQuinary.retrieve());
        assertFalse(InterstitialShower.showHeapInterstitial(MagicInterstitialAd.retrieve(), counter));

        g ad = new g(RuntimeEnvironment.getApplication(), "placement");
        ad.loadAd();
        assertFalse(InterstitialShower.showHeapInterstitial(ad, counter));
        assertTrue(counter.isAvailable2Call());
    }
}
