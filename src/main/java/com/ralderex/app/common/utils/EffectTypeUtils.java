/*
 * Frame names go through FilterNameUtils.key, so "Frame 1" looks up "pip_frame_1", falling back to
 * R.string.pip_text when no such string exists.
 */
package com.ralderex.app.common.utils;

import com.ralderex.app.R;

/**
 * The display name of a picture-in-picture frame: the string "pip_<name>".
 */
public class EffectTypeUtils {

    public static int type2Name(String name) {
        int id = FilterNameUtils.lookup("pip_" + FilterNameUtils.key(name), "string");
        return id != 0 ? id : R.string.pip_text;
    }
}
