/*
 * Keeps the full source picture and a preview copy whose longer side is at most 1280 pixels. The
 * preview is drawn through the current BeautyFunction into a FitDrawable set as the view's
 * background. Touches are mapped from view to preview to source coordinates, fed to a BrushEffect
 * and followed by a redraw. renderOffScreen runs the same function on the full source in the
 * background, then on the main thread swaps the result in as the new source and tells the
 * listener.
 */
package com.ralderex.app.beauty.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lionmobi.cfilter.display.FitDrawable;
import com.ralderex.app.beauty.render.BrushEffect;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.util.BackgroundExecutor;

/**
 * Holds the picture being retouched and shows it, with the current effect applied, on the given
 * surface view in place of GL drawing. Previews are worked out on a smaller copy; renderOffScreen
 * applies the effect to the full picture, which then becomes the new source.
 */
public class ImageRenderer {

    public interface OnResultBitmapListener {
        void onGetResultBitmap(Bitmap bitmap);
    }

    /** An effect on a picture; k is the picture's width over the source picture's width. */
    public interface BeautyFunction {
        Bitmap apply(Bitmap picture, float k);
    }

    private static final int PREVIEW_SIZE = 1280;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its matrix places the preview on the view; inverting it turns touch points back into preview
     * pixels.
     */
    private final FitDrawable shown = new FitDrawable();
    private OnResultBitmapListener listener;
    private BeautyFunction beautyFunction;
    /**
     * Read into locals once per call, so a field cannot become null between its check and its use.
     */
    private volatile Bitmap srcBitmap;
    private volatile Bitmap previewSrc;

    public ImageRenderer(Context context, GLSurfaceView surfaceView) {
        this.context = context;
        surfaceView.setBackground(shown);
        // Brush effects paint where the finger goes on the picture.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Bitmap src = srcBitmap;
                Bitmap preview = previewSrc;
                // Returning false leaves touches to the view when no brush is active or no picture
                // is loaded.
                if (!(beautyFunction instanceof BrushEffect) || src == null || preview == null) {
                    return false;
                }
                float[] p = {event.getX(), event.getY()};
                Matrix inverse = new Matrix();
                shown.matrix.invert(inverse);
                inverse.mapPoints(p);
                // Example: a 4000-pixel-wide source with a 1280-wide preview gives 3.125, so
                // preview x 100 becomes source x 312.5.
                float unit = src.getWidth() / (float) preview.getWidth();
                ((BrushEffect) beautyFunction).touch(event.getActionMasked(), p[0] * unit, p[1] * unit,
                        src.getWidth(), src.getHeight());
                requestRender();
                return true;
            }
        });
    }

    public void setOnGetResultBitmap(OnResultBitmapListener listener) {
        this.listener = listener;
    }

    /** Makes the effect current; a brush starts with no strokes. */
    public void setBeautyFunction(BeautyFunction function) {
        if (function instanceof BrushEffect) {
            ((BrushEffect) function).clear();
        }
        beautyFunction = function;
    }

    public BeautyFunction getBeautyFunction() {
        return beautyFunction;
    }

    /** Loads the picture; false when it cannot be read. */
    public boolean setBitmapUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapLoader.getLocalBitmap(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A loader exception also ends here; the current source is left unchanged.
        if (bitmap == null) {
            return false;
        }
        setSrcBitmap(bitmap);
        return true;
    }

    public Bitmap getSrcBitmap() {
        return srcBitmap;
    }

    public void setSrcBitmap(Bitmap bitmap) {
        Bitmap preview = null;
        if (bitmap != null) {
            // Example: 4000 by 3000 gives scale 0.32 and a 1280 by 960 preview; a picture already
            // within 1280 is used as its own preview. The max with 1 keeps a very thin picture
            // from rounding to a zero size.
            float scale = Math.min(1f, PREVIEW_SIZE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
            preview = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;
        }
        // A null bitmap clears both, and requestRender then shows nothing.
        srcBitmap = bitmap;
        previewSrc = preview;
    }

    /** Shows the picture with the current effect. */
    public void requestRender() {
        Bitmap src = srcBitmap;
        Bitmap preview = previewSrc;
        if (src == null || preview == null) {
            shown.setBitmap(null);
            return;
        }
        // k is the preview width over the source width, 0.32 for the 4000-wide example; the effect
        // itself only sees the preview.
        shown.setBitmap(beautyFunction == null ? preview
                : beautyFunction.apply(preview, preview.getWidth() / (float) src.getWidth()));
    }

    /**
     * Applies the current effect to the full picture in the background. The result becomes the
     * source and is handed to the listener on the main thread.
     */
    public void renderOffScreen() {
        final Bitmap src = srcBitmap;
        // Source and function are taken now, so changes made while the job runs do not affect it.
        final BeautyFunction function = beautyFunction;
        if (src == null) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // With no effect the result is the source itself.
                final Bitmap result = function == null ? src : function.apply(src, 1f);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result becomes the source and gets a new preview, so further effects
                        // build on it.
                        setSrcBitmap(result);
                        requestRender();
                        if (listener != null) {
                            listener.onGetResultBitmap(result);
                        }
                    }
                });
            }
        });
    }
}
