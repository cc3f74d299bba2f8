/*
 * A plain holder that pairs a group name with its list of StickerItem entries.
 */
package com.ralderex.app.common.model;

import java.util.List;

public class StickerGroup {
    public String name;
    public List<StickerItem> items;
}
