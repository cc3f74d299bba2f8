// Stand-in for the sticker library's picture sticker: a sticker with its own opacity whose pixels can be erased.
package com.lionmobi.photoedit.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitmapSticker extends Sticker {
    private static class Erase {
        final Path path;
        final Paint paint;

        Erase(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    private final List<Erase> erases = new CopyOnWriteArrayList<Erase>();
    private volatile int alpha = 255;

    public BitmapSticker(Drawable drawable, String path) {
        super(drawable);
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    /** Erases along a path given in the sticker's own coordinates, with a clearing paint. */
    public void addErase(Path path, Paint paint) {
        erases.add(new Erase(path, paint));
    }

    public void removeErase(Path path) {
        for (Erase erase : erases) {
            if (erase.path == path) {
                erases.remove(erase);
                return;
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (alpha == 255 && erases.isEmpty()) {
            super.drawContent(canvas);
            return;
        }
        canvas.saveLayerAlpha(new RectF(0, 0, getWidth(), getHeight()), alpha);
        super.drawContent(canvas);
        for (Erase erase : erases) {
            canvas.drawPath(erase.path, erase.paint);
        }
        canvas.restore();
    }
}
