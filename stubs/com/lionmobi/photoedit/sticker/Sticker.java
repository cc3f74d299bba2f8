// Stand-in for the sticker library's sticker: a drawable placed on a view by a matrix.
package com.lionmobi.photoedit.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

public class Sticker {
    private final Drawable drawable;
    private final Matrix matrix = new Matrix();

    protected Sticker(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    public int getWidth() {
        return Math.max(1, drawable.getIntrinsicWidth());
    }

    public int getHeight() {
        return Math.max(1, drawable.getIntrinsicHeight());
    }

    /** Maps the sticker's own coordinates (0..width, 0..height) to the view. */
    public Matrix getMatrix() {
        return matrix;
    }

    /** Whether the view point (x, y) falls on the sticker. */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }

    protected void drawContent(Canvas canvas) {
        drawable.draw(canvas);
    }
}
