/*
 * Base for frame backgrounds. A subclass constructor fills back with a finished bitmap, drawBack()
 * hands out that same bitmap, and destory() recycles it; after destory(), drawBack() returns null.
 */
package com.ralderex.app.market.widget.backzone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * The background layer of a picture-in-picture frame, drawn once at the frame's config size.
 */
public abstract class BackZone {

    protected Bitmap back;

    /**
     * Returns the held bitmap itself. It stays owned by this zone and is recycled by destory().
     */
    public Bitmap drawBack() {
        return back;
    }

    public void destory() {
        if (back != null && !back.isRecycled()) {
            back.recycle();
        }
        back = null;
    }

    /**
     * The source scaled to cover width x height, centred and cropped; transparent without a source.
     */
    static Bitmap cover(Bitmap source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (source != null) {
            // Example: a 1000x500 source into 540x960 takes scale max(0.54, 1.92) = 1.92. That
            // gives a 1920x960 image shifted by (-690, 0), so the sides are cropped.
            float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
            new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }
}
