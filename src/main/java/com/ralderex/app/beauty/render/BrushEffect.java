/*
 * Records touch strokes and, at each render, paints them onto an offscreen layer. The layer's
 * alpha becomes a blurred coverage mask, and covered pixels are blended toward the stroke colour.
 * Painting and erasing strokes replay in the order they were made, so erasing removes earlier
 * paint and later paint can restore it. Only the rectangle around the painting strokes is
 * processed; the rest of the picture is copied as it is.
 */
package com.ralderex.app.beauty.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderex.app.beauty.render2.ImageRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Colours what the finger paints over, such as lips or hair. The colour takes the hue of the brush
 * and keeps the lightness of the picture, so shine and shadow stay. In eraser mode the finger
 * takes paint away again. Strokes are kept in picture coordinates.
 */
public class BrushEffect implements ImageRenderer.BeautyFunction {

    /** How strongly fully painted pixels take the effect. */
    protected static final float OPACITY = 0.6f;

    /**
     * Width is in picture coordinates. The eraser flag is fixed when the stroke starts, and so is
     * the colour unless a refresh recolours it.
     */
    private static class Stroke {
        final Path path = new Path();
        float width;
        boolean eraser;
        int color;
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private int brushColor;
    private float kBrushScale = 1f;
    private boolean eraser;
    private int refreshMode;

    public BrushEffect(int color) {
        brushColor = color;
    }

    /** The colour of the next strokes. */
    public void setBrushColor(int color) {
        brushColor = color;
    }

    /** Brush size: 1 is the usual size, 3 three times as wide. */
    public void setkBrushScale(float scale) {
        kBrushScale = scale;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    /** 1 gives all painted strokes the current colour at the next render. */
    public void setRefreshMode(int mode) {
        refreshMode = mode;
    }

    /** Drops all strokes, as the renderer does when the brush is taken up again. */
    public void clear() {
        strokes.clear();
    }

    /** A touch at (x, y) in the coordinates of a picture of the given size. */
    public void touch(int action, float x, float y, int width, int height) {
        if (action == MotionEvent.ACTION_DOWN) {
            Stroke stroke = new Stroke();
            // Example: a 1000 by 1500 picture gives 30 at scale 1 and 90 at scale 3. Scales below
            // 0.15 are raised to 0.15, which gives 4.5.
            stroke.width = Math.min(width, height) * 0.03f * Math.max(0.15f, kBrushScale);
            stroke.eraser = eraser;
            stroke.color = brushColor;
            stroke.path.moveTo(x, y);
            // The tiny segment lets a tap with no move still draw a round dot, because of the
            // round cap.
            stroke.path.lineTo(x + 0.1f, y);
            strokes.add(stroke);
        } else if (action == MotionEvent.ACTION_MOVE && !strokes.isEmpty()) {
            strokes.get(strokes.size() - 1).path.lineTo(x, y);
        }
    }

    @Override
    public Bitmap apply(Bitmap picture, float k) {
        if (refreshMode == 1) {
            for (Stroke stroke : strokes) {
                stroke.color = brushColor;
            }
            // Resetting the mode makes the recolouring happen only once.
            refreshMode = 0;
        }
        RectF area = new RectF();
        float widest = 0f;
        for (Stroke stroke : strokes) {
            if (!stroke.eraser) {
                RectF bounds = new RectF();
                stroke.path.computeBounds(bounds, true);
                // Growing the bounds by the full width leaves room for the round caps and the
                // blurred fringe.
                bounds.inset(-stroke.width, -stroke.width);
                area.union(bounds);
                widest = Math.max(widest, stroke.width);
            }
        }
        // Strokes are in picture coordinates, and k scales them to this bitmap. With k 0.5, an
        // area from 100 to 200 covers pixels 50 to 100 before clipping to the bitmap.
        int left = Math.max(0, (int) Math.floor(area.left * k));
        int top = Math.max(0, (int) Math.floor(area.top * k));
        int right = Math.min(picture.getWidth(), (int) Math.ceil(area.right * k));
        int bottom = Math.min(picture.getHeight(), (int) Math.ceil(area.bottom * k));
        // With no painting strokes, or an area wholly outside the bitmap, the same bitmap object
        // is returned.
        if (area.isEmpty() || right <= left || bottom <= top) {
            return picture;
        }
        int w = right - left;
        int h = bottom - top;
        // The strokes are drawn in their colours on a layer; erasing strokes clear it again.
        Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layer);
        // Translate then scale maps a picture point (x, y) to (x * k - left, y * k - top) on the
        // layer. Stroke widths scale by k as well.
        canvas.translate(-left, -top);
        canvas.scale(k, k);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        for (Stroke stroke : strokes) {
            // CLEAR wipes the layer under an erasing stroke, so only that stroke's path matters,
            // not its colour.
            paint.setXfermode(stroke.eraser ? clear : null);
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, paint);
        }
        int[] colors = new int[w * h];
        layer.getPixels(colors, 0, w, 0, 0, w, h);
        // The coverage is blurred so the colour fades out at the edge of the strokes.
        int[] coverage = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // The layer alpha goes into the red channel of an opaque pixel because blur averages
            // only the colour channels and copies alpha.
            coverage[i] = 0xFF000000 | (colors[i] >>> 24) << 16;
        }
        // The blur radius is a sixth of the widest stroke in layer pixels; for example, width 30
        // at k 1 gives 5.
        coverage = BeautyFilter.blur(coverage, w, h, Math.max(1, Math.round(widest * k / 6f)));
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, left, top, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Full coverage gives 0.6 and half coverage gives 0.3.
            float amount = (coverage[i] >> 16 & 0xFF) / 255f * OPACITY;
            if (amount > 0f) {
                // In the blurred fringe outside the strokes the layer is transparent, so the
                // current brush colour is used there.
                int color = (colors[i] >>> 24) != 0 ? colors[i] : brushColor;
                pixels[i] = blend(pixels[i], color, amount);
            }
        }
        // A mutable copy receives the changed rectangle, and the input bitmap is left as it was.
        Bitmap out = picture.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(pixels, 0, w, left, top, w, h);
        return out;
    }

    /** The pixel moved by amount toward the brush colour at the pixel's own lightness. */
    protected int blend(int pixel, int color, float amount) {
        // Example: grey 200 under a brush of (200, 0, 0) has lumas 200 and 60, so the target is
        // (255 after clamping, 140, 140). At amount 0.6 the result is (233, 164, 164).
        int shift = luma(pixel) - luma(color);
        int r = pixel >> 16 & 0xFF;
        int g = pixel >> 8 & 0xFF;
        int b = pixel & 0xFF;
        return mix(pixel, clamp((color >> 16 & 0xFF) + shift), clamp((color >> 8 & 0xFF) + shift),
                clamp((color & 0xFF) + shift), amount);
    }

    protected static int mix(int pixel, int r, int g, int b, float amount) {
        int pr = pixel >> 16 & 0xFF;
        int pg = pixel >> 8 & 0xFF;
        int pb = pixel & 0xFF;
        // Each channel moves by amount of the way to its target, and the pixel's alpha is kept.
        // With amount in 0..1, each result lies between the two values, so it fits in 8 bits.
        return (pixel & 0xFF000000) | Math.round(pr + (r - pr) * amount) << 16
                | Math.round(pg + (g - pg) * amount) << 8 | Math.round(pb + (b - pb) * amount);
    }

    protected static int luma(int p) {
        // The weights 77, 150 and 29 sum to 256, so shifting by 8 divides by 256. They approximate
        // the Rec. 601 luma weights 0.299, 0.587 and 0.114.
        return ((p >> 16 & 0xFF) * 77 + (p >> 8 & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
    }

    protected static int clamp(int v) {
        // The lightness shift in blend can push a channel below 0 or above 255, which this brings
        // back into range.
        return Math.max(0, Math.min(255, v));
    }
}
