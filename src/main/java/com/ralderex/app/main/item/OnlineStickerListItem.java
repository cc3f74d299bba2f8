/*
 * Pairs a list view type with a LanguageGridCell from the market, kept final and returned
 * unchanged by getItemBean().
 */
package com.ralderex.app.main.item;

import com.ralderex.app.market.adapter.bean.LanguageGridCell;

/**
 * A recommended market sticker cell.
 */
public class OnlineStickerListItem extends MainHeaderItem {

    private final LanguageGridCell itemBean;

    public OnlineStickerListItem(int type, LanguageGridCell itemBean) {
        super(type);
        this.itemBean = itemBean;
    }

    public LanguageGridCell getItemBean() {
        return itemBean;
    }
}
