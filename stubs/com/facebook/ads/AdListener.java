// Stand-in for the Audience Network ad listener: how a request answers its caller.
package com.facebook.ads;

/**
 * The library's AdListener takes an Ad, and an AdError on failure, where this one takes Object and
 * a String.
 */
public interface AdListener {
    void onAdLoaded(Object ad);

    void onError(Object ad, String error);

    void onAdClicked(Object ad);
}
