/*
 * The source is center-cropped to the requested size first, then drawn through a shader into a
 * rounded rectangle covering the whole output bitmap, which comes from the pool or is newly made
 * as ARGB_8888.
 */
package com.ralderex.app.util.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Center-crops to the target size and rounds the corners by a radius given in dp. (A Glide 3
 * transform() replaces an earlier centerCrop(), so the crop is done here.)
 */
public class RoundedCornerTransform extends BitmapTransformation {
    /**
     * Pixels, fixed at construction from the density: 8 dp at density 3 gives 24 px.
     */
    private final float radius;

    public RoundedCornerTransform(Context context, int radiusDp) {
        super(context);
        this.radius = radiusDp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap source = TransformationUtils.centerCrop(null, toTransform, outWidth, outHeight);
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        // centerCrop can return the input itself; only a separate intermediate bitmap is recycled,
        // and the input is left to Glide.
        if (source != toTransform) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String getId() {
        // Adding the radius gives transforms with different radii separate cache entries: 24 px
        // gives the class name followed by "24.0".
        return getClass().getName() + radius;
    }
}
