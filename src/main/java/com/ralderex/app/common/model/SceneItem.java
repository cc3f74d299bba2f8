/*
 * Wraps a StickerItem so asset and market scenes can be handled alike; sceneId and title are
 * copied from it at construction and are not kept in step with it afterwards.
 */
package com.ralderex.app.common.model;

/**
 * A camera scene. Asset scenes have source type 16, market scenes 17. Both carry a StickerItem
 * whose id is the scene id and whose total is the number of files the scene needs.
 */
public class SceneItem {
    public StickerItem stickerItem;
    public int sceneId;
    public int sourceType;
    public int downloadedCount;
    public String sceneName;
    public String title;

    public SceneItem(StickerItem stickerItem) {
        this.stickerItem = stickerItem;
        this.sceneId = stickerItem.id;
        this.sceneName = stickerItem.name;
        this.title = stickerItem.name;
        this.sourceType = 17;
    }

    /**
     * This constructor leaves stickerItem.total at 0, so isComplete is true from the start for
     * asset scenes.
     */
    public SceneItem(String sceneName, int categoryId, String title) {
        this.stickerItem = new StickerItem();
        this.stickerItem.id = categoryId;
        this.stickerItem.name = title;
        this.sceneId = categoryId;
        this.sceneName = sceneName;
        this.title = title;
        this.sourceType = 16;
    }

    /**
     * For example, a total of 5 with downloadedCount 4 gives false, and 5 gives true.
     */
    public boolean isComplete() {
        return downloadedCount >= stickerItem.total;
    }
}
