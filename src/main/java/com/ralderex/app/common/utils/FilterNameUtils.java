/*
 * Both lookups return 0 when no resource of that name exists, and each public method then falls
 * back to a fixed default resource.
 */
package com.ralderex.app.common.utils;

import android.content.Context;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;

/**
 * Resources of a filter by its type code: the string "filter_<code>" names it and the drawable
 * "effect_filter_<code>" shows it. The code is taken without its ".filter" suffix, in lower case.
 */
public class FilterNameUtils {

    public static int FilterType2Name(String typeCode) {
        int id = lookup("filter_" + key(typeCode), "string");
        return id != 0 ? id : R.string.filter_none;
    }

    public static int FilterEffect2Res(String typeCode) {
        int id = lookup("effect_filter_" + key(typeCode), "drawable");
        return id != 0 ? id : R.drawable.img_main_default_filter;
    }

    /**
     * Characters outside a-z, 0-9 and underscore become underscores, so the result is a valid
     * resource name: "Night-Light.filter" becomes "night_light".
     */
    static String key(String code) {
        String key = code.toLowerCase();
        if (key.endsWith(".filter")) {
            key = key.substring(0, key.length() - ".filter".length());
        }
        return key.replaceAll("[^a-z0-9_]", "_");
    }

    static int lookup(String name, String type) {
        Context context = MagicPhotoApplication.getInstance();
        // Returns 0 before the application instance exists, just as getIdentifier does for an
        // unknown name.
        return context == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
