// Stand-in for the Google Mobile Ads interstitial; the code only keeps it in a field.
package com.google.android.gms.ads;

public class InterstitialAd {
}
