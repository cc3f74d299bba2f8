/*
 * Fills a bitmap of the given pixel size with one ARGB colour, for use as a frame background.
 */
package com.ralderex.app.market.widget.backzone;

import android.graphics.Bitmap;

/**
 * A plain colour background.
 */
public class ColorBackZone extends BackZone {

    public ColorBackZone(int color, int width, int height) {
        back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        back.eraseColor(color);
    }
}
