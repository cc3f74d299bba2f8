// Stand-in helper for the filter library's display: draws a bitmap fitted in the middle of its bounds,
// aspect kept, as a view's background. MagicImageDisplay and the app's ImageRenderer show pictures with it.
package com.lionmobi.cfilter.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FitDrawable extends Drawable {
    /** Picture pixels to bounds, as last drawn. */
    public final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        float s = Math.min(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        matrix.setScale(s, s);
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * s) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * s) / 2f);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
