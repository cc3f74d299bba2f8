/*
 * Groups one market type's recommendation banners with its named sticker groups.
 */
package com.ralderex.app.common.model;

import java.util.List;

/**
 * One market type of the sticker catalog (1 stickers, 4 scenes) with its banners and groups.
 */
public class MarketCategory {
    public int type;
    public List<RecommendSticker> recommendStickers;
    public List<StickerGroup> groups;
}
