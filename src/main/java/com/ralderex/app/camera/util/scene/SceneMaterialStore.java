/*
 * Reads bundled scene metadata from the scene_intro.json asset and keeps each scene's fetched
 * material JSON and fetch time in the scene preferences. Each asset getter reopens and parses the
 * whole file, looks up the scene by name, and returns a fallback (0 or null) when the file, scene
 * or field is missing. The two preference values are written together after a fetch, and
 * updateTimeExpired compares the stored time against a two-hour window.
 */
package com.ralderex.app.camera.util.scene;

import android.content.Context;
import android.text.TextUtils;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.utils.PreferenceUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneMaterialStore {
    private static Context appContext() {
        return MagicPhotoApplication.getInstance();
    }

    /**
     * Any failure, including an unknown scene name, yields category id 0.
     */
    public static int getAssetSceneCategoryId(String sceneName) {
        try {
            InputStream in = MagicPhotoApplication.getInstance().getAssets().open("scene_intro.json");
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            in.close();
            String result = new String(buffer, "UTF-8");

            JSONObject object = new JSONObject(result).getJSONObject(sceneName);
            return object.getInt("categoryId");
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns the whole matching material object as JSON text, matched on its index field; null
     * when no entry matches or parsing fails.
     */
    public static String getAssetSceneIntro(String sceneName, int index) {
        try {
            InputStream in = MagicPhotoApplication.getInstance().getAssets().open("scene_intro.json");
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            in.close();
            String result = new String(buffer, "UTF-8");

            JSONObject sceneObject = new JSONObject(result).getJSONObject(sceneName);

            JSONArray array = sceneObject.getJSONArray("material");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getInt("index") == index) {
                    return object.toString();
                }
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The given language key is tried first; a missing or empty value falls back to the default
     * entry, and the result is null if that also fails.
     */
    public static String getAssetSceneText(String sceneName, String lang) {
        String text = null;
        try {
            InputStream in = MagicPhotoApplication.getInstance().getAssets().open("scene_intro.json");
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            in.close();
            String result = new String(buffer, "UTF-8");

            JSONObject sceneObject = new JSONObject(result).getJSONObject(sceneName);
            try {
                text = sceneObject.getJSONObject("text").getString(lang);
            } catch (Exception ignore) {
            }
            if (TextUtils.isEmpty(text)) {
                text = sceneObject.getJSONObject("text").getString("default");
            }
        } catch (Exception e) {
        }
        return text;
    }



    /**
     * An empty string when nothing is cached, which loadCachedMaterials treats as no materials.
     */
    public static String getLocalSceneMaterialData(int id) {
        String key = "pre_key_scene_material_" + id;
        return PreferenceUtils.getLocalSceneShared(appContext()).getString(key, "");
    }

    public static long getSceneMaterialUpdateTime(int id) {
        String key = "pre_key_scene_material_update_time_" + id;
        return PreferenceUtils.getLocalSceneShared(appContext()).getLong(key, 0);
    }

    /**
     * commit writes synchronously, so the data is stored before the caller reloads it from
     * preferences.
     */
    public static void saveLocalSceneMaterialData(int id, String data) {
        String key = "pre_key_scene_material_" + id;
        PreferenceUtils.getLocalSceneShared(appContext()).edit().putString(key, data).commit();
    }

    public static void saveSceneMaterialUpdateTime(int id, long time) {
        String key = "pre_key_scene_material_update_time_" + id;
        PreferenceUtils.getLocalSceneShared(appContext()).edit().putLong(key, time).commit();
    }

    /**
     * Two hours is 7,200,000 ms; a scene never fetched has time 0 and so always counts as expired.
     */
    public static boolean updateTimeExpired(int sceneId) {
        return System.currentTimeMillis() - getSceneMaterialUpdateTime(sceneId) > 1000 * 60 * 60 * 2;
    }


}
