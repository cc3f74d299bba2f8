/*
 * Base for tools whose edit is drawn on top of the picture; subclasses supply only drawMarks, in
 * source coordinates. The preview is the unchanged preview picture with the marks drawn as the
 * overlay. render draws the same marks onto a copy for saving.
 */
package com.ralderex.app.common.views.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ralderex.app.beauty.activity.BeautyActivity;

/**
 * A tool whose edit is marks put on the picture. The preview is the picture with the marks drawn
 * over it, so a change needs no render; the result is the picture with the marks drawn on.
 */
public abstract class MarkEditFragment extends EditFragment {

    protected MarkEditFragment(BeautyActivity.EditType type) {
        super(type);
    }

    /** Draws the marks, in source coordinates. */
    protected abstract void drawMarks(Canvas canvas);

    @Override
    protected Bitmap preview(Bitmap picture, float k) {
        // Returns the preview picture itself, so refresh never redraws pixels and the marks appear
        // through drawOverlay.
        return picture;
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        Bitmap out = copyOf(picture);
        Canvas canvas = new Canvas(out);
        // Scaling by k maps source coordinates onto this picture; done() passes 1, so the marks
        // land at full size.
        canvas.scale(k, k);
        drawMarks(canvas);
        return out;
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        drawMarks(canvas);
    }
}
