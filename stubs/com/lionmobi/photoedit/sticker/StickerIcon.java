// Stand-in for the sticker library's sticker handle icon; only its action names are used.
package com.lionmobi.photoedit.sticker;

public class StickerIcon {
    public enum Action {
        Flip, ZoomIn, DownPerspective, UpPerspective, LeftPerspective, RightPerspective
    }
}
