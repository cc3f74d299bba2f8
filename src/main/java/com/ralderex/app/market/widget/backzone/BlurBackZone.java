/*
 * Builds a background by cropping the photo to cover the config size and blurring the result
 * through BitmapBlur.
 */
package com.ralderex.app.market.widget.backzone;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralderex.app.market.pip.BitmapBlur;

/**
 * A background made from the photo itself, covering the config size and blurred.
 */
public class BlurBackZone extends BackZone {

    private static final float BLUR_RADIUS = 25f;

    public BlurBackZone(Bitmap photo, Context context, float width, float height) {
        Bitmap covered = cover(photo, Math.round(width), Math.round(height));
        back = BitmapBlur.blurBitmap(context, covered, BLUR_RADIUS);
        // The intermediate bitmap is released once it has been blurred. back holds only what
        // blurBitmap returned.
        covered.recycle();
    }
}
