/*
 * Holds one shared options object, created eagerly when the class loads and reached through
 * getInstance(); its long-press flag starts out true.
 */
package com.ralderex.app.main.newgallery;

/**
 * Options of the face retouch gallery. isShieldLongClick() answers whether a long press turns on
 * multiple selection there.
 */
public class GalleryConfig {
    private static final GalleryConfig instance = new GalleryConfig();
    private boolean shieldLongClick = true;

    public static GalleryConfig getInstance() {
        return instance;
    }

    public boolean isShieldLongClick() {
        return shieldLongClick;
    }
}
