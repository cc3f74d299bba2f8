package com.ralderex.app.market.adapter.bean;

import android.text.TextUtils;

import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.model.StickerCategory;

public class LanguageGridCell extends GridCell {
    public StickerItem info;

    public LanguageGridCell(int index, int row, int column, StickerItem info) {
        super(index, row, column);
        this.info = info;
    }

    /**
     * Matches a StickerCategory when its language name equals info.name, and never matches when
     * info is null. Any other object falls back to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof StickerCategory) {
            StickerCategory category = (StickerCategory) o;
            return info != null && TextUtils.equals(category.getLanName(), info.name);
        }
        return super.equals(o);
    }
}
