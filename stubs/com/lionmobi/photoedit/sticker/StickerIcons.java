// Stand-in for the sticker library's set of handle icons for the photo sticker editor.
package com.lionmobi.photoedit.sticker;

public class StickerIcons {
    public enum StickerIcon {
        Flip, ZoomIn
    }
}
