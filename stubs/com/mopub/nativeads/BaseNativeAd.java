// Stand-in for the MoPub native ad type; no instance is ever made, as no ad loads.
package com.mopub.nativeads;

public abstract class BaseNativeAd {
}
