/*
 * Each enum constant builds its id from a network prefix and its own name, so the id is fixed by
 * the constant's spelling, and renaming a constant changes the id it sends.
 */
package com.ralderex.app.common.utils;

/**
 * The ad unit ids, one set per network, under the names the screens use. The values are
 * placeholders: the ad networks here are stand-ins that answer every request with "no ad".
 */
public class AdIds {

    public enum FbAdIds {
        MAIN_NATIVE,
        ART_PROCESSING_NATIVE,
        EFFECTS_STICKER_HEADER_NATIVE,
        MARKET_DETAIL_NATIVE,
        PRELOAD_INTERSTITIAL;

        /**
         * name() is already set here, since the Enum constructor runs before this initializer;
         * MAIN_NATIVE gets "fb-placeholder-MAIN_NATIVE".
         */
        public final String id = "fb-placeholder-" + name();
    }

    public enum GmsAdIds {
        SPLASH_NATIVE,
        ART_PROCESSING_NATIVE,
        PHOTO_DETAIL_INSERT_NATIVE,
        EDIT_PAGE_NATIVE,
        EFFECTS_STICKER_HEADER_NATIVE,
        EFFECT_STICKER_BANNER,
        MARKET_DETAIL_NATIVE;

        public final String id = "gms-placeholder-" + name();
    }

    public enum BaiduAdIds {
        SPLASH_NATIVE;

        public final String id = "baidu-placeholder-" + name();
    }
}
