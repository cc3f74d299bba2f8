/*
 * Pairs a scene id with the stickers of that scene; the constructor stores the given list itself,
 * without copying it.
 */
package com.ralderex.app.common.model;

import com.lionmobi.photoedit.sticker.StickerBean;

import java.util.List;

public class SceneContent {
    public int sceneId;
    public List<StickerBean> stickers;

    public SceneContent(int sceneId, List<StickerBean> stickers) {
        this.sceneId = sceneId;
        this.stickers = stickers;
    }
}
