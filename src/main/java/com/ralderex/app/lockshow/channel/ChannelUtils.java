/*
 * Reads the distribution channel from the app's manifest meta-data and the sub channel from local
 * settings. Any failure or missing value falls back to "organic" or an empty string. The
 * no-argument methods use the application instance.
 */
package com.ralderex.app.lockshow.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.utils.PreferenceUtils;

/**
 * The distribution channel comes from the manifest meta-data "CHANNEL"; a build without one is
 * organic. The sub channel is kept in the setting preference "sub_ch".
 */
public class ChannelUtils {
    private static final String ORGANIC = "organic";

    public static String getChannel() {
        return getChannel(MagicPhotoApplication.getInstance());
    }

    public static String getChannel(Context context) {
        if (context != null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                if (metaData != null && metaData.get("CHANNEL") != null) {
                    // String.valueOf keeps a number in the meta-data usable as text.
                    return String.valueOf(metaData.get("CHANNEL"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ORGANIC;
    }

    public static String getSubChannel() {
        Context context = MagicPhotoApplication.getInstance();
        // With no application instance or no stored value, the sub channel is the empty string.
        return context == null ? "" : PreferenceUtils.getLocalSettingShared(context).getString("sub_ch", "");
    }

    public static boolean isOrganicChannel() {
        // The comparison ignores case, so "Organic" in the manifest also counts.
        return ORGANIC.equalsIgnoreCase(getChannel());
    }
}
