// Stand-in for the Google Mobile Ads app-install native ad; no instance is ever made, as no ad loads.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {
}
