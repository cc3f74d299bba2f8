/*
 * Reads the typeface from the given asset path into a static field; a failure is logged and leaves
 * the field unchanged, which is null if nothing loaded before.
 */
package com.ralderex.app.common.utils.fontutil;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Loads the icon font from the assets once at start.
 */
public class IconFontLoader {
    private static Typeface iconFont;

    public static void init(AssetManager assets, String path) {
        try {
            iconFont = Typeface.createFromAsset(assets, path);
        } catch (RuntimeException e) {
            Log.w("IconFontLoader", "cannot load " + path, e);
        }
    }
}
