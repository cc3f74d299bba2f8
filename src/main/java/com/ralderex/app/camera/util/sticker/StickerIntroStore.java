/*
 * Stores and reads sticker intro texts in the local scene SharedPreferences, with one string for
 * each key built from scene id and file name.
 */
package com.ralderex.app.camera.util.sticker;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.common.utils.PreferenceUtils;

/**
 * The intro text of each downloaded scene sticker, kept per scene id and file name from the
 * moment its download starts, so the sticker read back from disk gets its intro again.
 */
public class StickerIntroStore {

    private static String key(int sceneId, String fileName) {
        // Example: scene 3 and file cat give pre_key_sticker_intro_3_cat.
        return "pre_key_sticker_intro_" + sceneId + "_" + fileName;
    }

    public static void putStickerIntro(int sceneId, String fileName, String intro) {
        // apply writes asynchronously, so the call does not wait for disk.
        PreferenceUtils.getLocalSceneShared(MagicPhotoApplication.getInstance()).edit()
                .putString(key(sceneId, fileName), intro).apply();
    }

    /**
     * Returns null when no intro was stored for this sticker.
     */
    public static String getStickerIntro(int sceneId, String fileName) {
        // Reads the same preferences and key that putStickerIntro writes.
        return PreferenceUtils.getLocalSceneShared(MagicPhotoApplication.getInstance())
                .getString(key(sceneId, fileName), null);
    }
}
