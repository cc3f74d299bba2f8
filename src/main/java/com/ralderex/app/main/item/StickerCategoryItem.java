/*
 * Pairs a list view type with a StickerCategory, kept final and returned unchanged by
 * getStickerBean().
 */
package com.ralderex.app.main.item;

import com.ralderex.app.common.model.StickerCategory;

/**
 * A built-in sticker category cell.
 */
public class StickerCategoryItem extends MainHeaderItem {

    private final StickerCategory stickerBean;

    public StickerCategoryItem(int type, StickerCategory stickerBean) {
        super(type);
        this.stickerBean = stickerBean;
    }

    public StickerCategory getStickerBean() {
        return stickerBean;
    }
}
