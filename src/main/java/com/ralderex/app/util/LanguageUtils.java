/*
 * Resolves the app's language code from the settings preferences; "DEFAULT" serves both as the
 * fallback for a missing value and as the marker for following the device.
 */
package com.ralderex.app.util;

import android.content.Context;

import com.ralderex.app.common.utils.PreferenceUtils;

import java.util.Locale;

public class LanguageUtils {

    /**
     * The language picked in the app's settings ("lion_language"), or the device language when
     * none was picked ("DEFAULT"), as MagicPhotoApplication.initLionAd reads it.
     */
    public static String getInAppLanguage(Context context) {
        String language = PreferenceUtils.getLocalSettingShared(context).getString("lion_language", "DEFAULT");
        if ("DEFAULT".equals(language)) {
            // Locale.getLanguage gives only the language part, so a device set to en_US yields
            // "en".
            return Locale.getDefault().getLanguage();
        }
        return language;
    }
}
