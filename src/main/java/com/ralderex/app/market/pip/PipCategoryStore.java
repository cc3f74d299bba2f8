/*
 * Persists a list of FilterItem entries for the picture-in-picture category as one JSON string in
 * the app's default SharedPreferences, and reads it back with Gson.
 */
package com.ralderex.app.market.pip;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.ralderex.app.GsonProvider;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.model.FilterItem;

import java.util.List;

public class PipCategoryStore {
    /**
     * This is read when the class first loads, so the application instance must already exist by
     * then.
     */
    private final static SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(MagicPhotoApplication.getInstance());

    private static boolean saveString(String key, String value) {
        boolean success = false;
        try {
            // commit writes synchronously and reports whether it succeeded; any exception is
            // printed and becomes false.
            success = prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    private static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static List<FilterItem> getPipCategory() {
        // When nothing is stored, the default "[]" parses to an empty list rather than null.
        String prefsJson = getString("key_pip_list", "[]");
        return GsonProvider.getInstance().getGson().fromJson(prefsJson, new TypeToken<List<FilterItem>>() {
        }.getType());
    }

    public static boolean savePipCategory(List<FilterItem> items) {
        String prefsJson = GsonProvider.getInstance().getGson().toJson(items);
        return saveString("key_pip_list", prefsJson);
    }
}
