/*
 * Immutable holder of one ad, typed Object, so callers cast it back to the concrete type.
 */
package com.ralderex.app.util.ads;

/**
 * An ad handed out by AdManager's cache: a native ad object or a banner view.
 */
public class AdWrapper {
    public final Object ad;

    public AdWrapper(Object ad) {
        this.ad = ad;
    }
}
