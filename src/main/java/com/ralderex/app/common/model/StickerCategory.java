/*
 * Created with only its name; source type, display name and stickers are set afterwards through
 * the setters.
 */
package com.ralderex.app.common.model;

import com.lionmobi.photoedit.sticker.StickerBean;

import java.util.List;

/**
 * A group of stickers on disk or in the assets (source type 16 assets, 17 downloaded). lanName is
 * the pack's name in the app language, taken from the market names list.
 */
public class StickerCategory {
    private String cateName;
    private String lanName;
    private int categoryId = -1;
    private int srcType;
    private List<StickerBean> list;

    public StickerCategory(String cateName) {
        this.cateName = cateName;
    }

    public String getCateName() {
        return cateName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getLanName() {
        return lanName;
    }

    public void setLanName(String lanName) {
        this.lanName = lanName;
    }

    public int getSrcType() {
        return srcType;
    }

    public void setSrcType(int srcType) {
        this.srcType = srcType;
    }

    public List<StickerBean> getList() {
        return list;
    }

    /**
     * Stores the given list itself, so later changes the caller makes show through getList.
     */
    public void setList(List<StickerBean> list) {
        this.list = list;
    }
}
