package com.ralderex.app.common.model;

/**
 * A sticker pack of the market catalog; downloaded is true when all its files are on disk.
 */
public class StickerItem extends CategoryInfo {
    public String afterImg;
    public int status;
    public boolean downloaded;
}
