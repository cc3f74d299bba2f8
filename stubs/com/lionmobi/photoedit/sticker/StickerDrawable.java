// Stand-in for the sticker library's sticker made from a sticker bean's picture.
package com.lionmobi.photoedit.sticker;

import android.graphics.drawable.Drawable;

public class StickerDrawable extends Sticker {
    /** Use type of the stickers that make up a scene. */
    private static final int USE_TYPE_SCENE = 32;

    private final StickerBean bean;

    public StickerDrawable(Drawable drawable, StickerBean bean) {
        super(drawable);
        this.bean = bean;
    }

    /** For a scene sticker, its file name without extension ("3" for "3.png"); otherwise null. */
    public String getSceneBaseName() {
        if (bean == null || bean.useType != USE_TYPE_SCENE || bean.name == null) {
            return null;
        }
        int dot = bean.name.lastIndexOf('.');
        return dot > 0 ? bean.name.substring(0, dot) : bean.name;
    }
}
