/*
 * Builds a background from a picture image. The float size is rounded to whole pixels, and the
 * image is cropped to cover that size; a null image yields a transparent bitmap.
 */
package com.ralderex.app.market.widget.backzone;

import android.graphics.Bitmap;

/**
 * A picture background: the frame's background image covering the config size (transparent
 * when the image could not be read).
 */
public class BitmapBackZone extends BackZone {

    public BitmapBackZone(Bitmap image, float width, float height) {
        back = cover(image, Math.round(width), Math.round(height));
    }
}
