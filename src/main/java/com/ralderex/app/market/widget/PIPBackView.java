/*
 * Draws the background layer under PIPSurfaceView. refresh(..) stores a background bitmap, an
 * optional cover and the config size. onDraw maps both bitmaps into the view with the same
 * PIPSurfaceView.configToView transform that the photo view uses, so background, photo and mask
 * line up when both views have the same size. Nothing is drawn until a positive config size has
 * been given.
 */
package com.ralderex.app.market.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a frame's background (and an optional cover over it) behind PIPSurfaceView. The config
 * area is centred in the view and scaled to the view width, as PIPSurfaceView places it.
 */
public class PIPBackView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix configToView = new Matrix();
    private Bitmap back;
    private Bitmap cover;
    private int configWidth;
    private int configHeight;

    public PIPBackView(Context context) {
        super(context);
    }

    public PIPBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds the caller's bitmaps by reference. A bitmap that is recycled later is skipped in
     * onDraw rather than drawn.
     */
    public void refresh(Bitmap back, Bitmap cover, int configWidth, int configHeight) {
        this.back = back;
        this.cover = cover;
        this.configWidth = configWidth;
        this.configHeight = configHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (configWidth <= 0 || configHeight <= 0) {
            return;
        }
        // The transform is rebuilt on every draw from the current view size, so a resize needs no
        // extra bookkeeping.
        PIPSurfaceView.configToView(configToView, getWidth(), getHeight(), configWidth, configHeight);
        if (back != null && !back.isRecycled()) {
            canvas.drawBitmap(back, configToView, paint);
        }
        if (cover != null && !cover.isRecycled()) {
            canvas.drawBitmap(cover, configToView, paint);
        }
    }
}
