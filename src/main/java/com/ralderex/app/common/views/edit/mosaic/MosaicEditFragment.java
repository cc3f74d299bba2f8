package com.ralderex.app.common.views.edit.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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

    private static class Stroke {
        final Path path = new Path();
        float block;
        float width;
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private SeekBar blockSize;
    private Bitmap cachedFor;
    private float cachedBlock;
    private Bitmap cachedBlocks;

    public MosaicEditFragment() {
        super(BeautyActivity.EditType.Mosaic);
    }

    @Override
    protected View createControls(Context context) {
        strokes.clear();
        cachedFor = null;
        cachedBlocks = null;
        blockSize = new SeekBar(context);
        return seekRow(context, "\u25a6", blockSize, 100, 40, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    protected boolean hasChanges() {
        return !strokes.isEmpty();
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        Bitmap out = copyOf(picture);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Matrix local = new Matrix();
        local.setScale(1f / k, 1f / k);
        canvas.scale(k, k);
        for (Stroke stroke : strokes) {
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
        if (picture != cachedFor || block != cachedBlock) {
            int w = picture.getWidth();
            int h = picture.getHeight();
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
            case MotionEvent.ACTION_DOWN: {
                Stroke stroke = new Stroke();
                // Blocks of 1% to 6% of the shorter side, a brush three blocks wide.
                stroke.block = Math.max(2f, shorter * (0.01f + 0.05f * blockSize.getProgress() / 100f));
                stroke.width = stroke.block * 3f;
                stroke.path.moveTo(p[0], p[1]);
                stroke.path.lineTo(p[0] + 0.1f, p[1]);
                strokes.add(stroke);
                refresh();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).path.lineTo(p[0], p[1]);
                    refresh();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
