/*
 * Records finger strokes, each with its own block size, and renders them by painting each stroke
 * path with a shader that samples a blocky copy of the picture. render works on a picture of any
 * size: the canvas is scaled by k so the stroke paths stay in source units while the blocks are
 * made in picture pixels. blocks keeps one cached blocky bitmap keyed by picture and block size,
 * so strokes of equal size reuse it. A touch down adds a stroke and a move extends it, with a
 * refresh of the preview each time.
 */
package com.ralderex.app.common.views.edit.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixelates where the finger passes. The bar sets the size of the blocks; each stroke keeps the
 * size it was drawn with.
 */
public class MosaicEditFragment extends EditFragment {

    /** A stroke with its block size, a brush three blocks wide. */
    private static class Patch extends Stroke {
        /**
         * The edge of one block in source pixels; the brush is three of them wide.
         */
        final float block;

        Patch(float[] start, float block) {
            super(start, block * 3f);
            this.block = block;
        }
    }

    private final List<Patch> strokes = new ArrayList<>();
    private SeekBar blockSize;
    /**
     * cachedFor and cachedBlock together say which picture and block size cachedBlocks was made
     * for.
     */
    private Bitmap cachedFor;
    private float cachedBlock;
    private Bitmap cachedBlocks;

    public MosaicEditFragment() {
        super(BeautyActivity.EditType.Mosaic);
    }

    @Override
    protected View createControls(Context context) {
        strokes.clear();
        // Reopening the tool drops the cache along with the strokes.
        cachedFor = null;
        cachedBlocks = null;
        blockSize = new SeekBar(context);
        return seekRow(context, "\u25a6", blockSize, 100, 40, null);
    }

    @Override
    protected boolean hasChanges() {
        return !strokes.isEmpty();
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        // Strokes are painted over a copy, so the picture passed in stays as it was.
        Bitmap out = copyOf(picture);
        Canvas canvas = new Canvas(out);
        Paint paint = strokePaint();
        Matrix local = new Matrix();
        // The canvas scale k and this 1/k cancel, so shader pixels land on the output pixels they
        // came from; with k = 0.5, bitmap pixel 50 maps to source unit 100 and back to output
        // pixel 50.
        local.setScale(1f / k, 1f / k);
        canvas.scale(k, k);
        for (Patch stroke : strokes) {
            // Block size turns into picture pixels; a 12-pixel block in the source gives 6-pixel
            // blocks when k is 0.5.
            BitmapShader shader = new BitmapShader(blocks(picture, stroke.block * k), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The canvas is in source units; the shader's picture is not.
            shader.setLocalMatrix(local);
            paint.setShader(shader);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, paint);
        }
        return out;
    }

    /** The picture made of blocks of the given size; the last one is kept for the next stroke. */
    private Bitmap blocks(Bitmap picture, float block) {
        // Compares the bitmap by identity and the size exactly, so a new picture object or any
        // other block size rebuilds the cache.
        if (picture != cachedFor || block != cachedBlock) {
            int w = picture.getWidth();
            int h = picture.getHeight();
            // Shrinking and growing without filtering gives hard-edged blocks; a 1000×600 picture
            // with 20-pixel blocks becomes 50×30 and back, each small pixel covering 20×20.
            Bitmap small = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(w / block)),
                    Math.max(1, Math.round(h / block)), false);
            cachedBlocks = Bitmap.createScaledBitmap(small, w, h, false);
            cachedFor = picture;
            cachedBlock = block;
        }
        return cachedBlocks;
    }

    @Override
    protected boolean onPictureTouch(MotionEvent event) {
        float[] p = pictureView.point(event, 0);
        int shorter = Math.min(source.getWidth(), source.getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Blocks of 1% to 6% of the shorter side.
                strokes.add(new Patch(p, Math.max(2f, shorter * (0.01f + 0.05f * blockSize.getProgress() / 100f))));
                refresh();
                break;
            case MotionEvent.ACTION_MOVE:
                // The preview is refreshed only when extendLast returns true.
                if (extendLast(strokes, p)) {
                    refresh();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
