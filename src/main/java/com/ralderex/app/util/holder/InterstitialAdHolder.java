/*
 * Holds no state; the private constructor prevents instances, so the class serves only through its
 * name.
 */
package com.ralderex.app.util.holder;

/**
 * Names the interstitial heap that the filter detail screen hands to AdStyle2Activity: the ads sit
 * in AdHeap under this class's simple name.
 */
public class InterstitialAdHolder {
    private InterstitialAdHolder() {
    }
}
