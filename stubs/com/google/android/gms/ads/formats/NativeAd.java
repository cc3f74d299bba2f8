// Stand-in for the Google Mobile Ads native ad type; no instance is ever made, as no ad loads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract List<Image> getImages();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
