/*
 * Draws a thin white ring around a smaller filled white disc and, while started, pulses the disc's
 * opacity between DIM_ALPHA and fully opaque. start() builds an endlessly reversing animator whose
 * updates store the alpha in glowAlpha and invalidate the view, so onDraw repaints with the new
 * value. stop() and detaching from the window cancel the animator and restore the dim alpha.
 */
package com.ralderex.app.lockshow.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round charging-stage light. start() makes it twinkle (its glow fades in and out); stop()
 * leaves it dimmed.
 */
public class TwinkleRoundView extends View {

    /**
     * Resting alpha of the glow on the 0–255 paint scale, and the low end of the pulse.
     */
    private static final int DIM_ALPHA = 77;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator twinkle;
    private int glowAlpha = DIM_ALPHA;

    public TwinkleRoundView(Context context) {
        this(context, null);
    }

    public TwinkleRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of one density unit makes the ring 1dp thick on every screen.
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        glowPaint.setColor(Color.WHITE);
    }

    public void start() {
        // Calling start() again while running keeps the current pulse instead of stacking a second
        // animator.
        if (twinkle != null && twinkle.isRunning()) {
            return;
        }
        twinkle = ValueAnimator.ofInt(DIM_ALPHA, 255);
        twinkle.setDuration(800);
        // With REVERSE each 800 ms pass alternates direction, so one full dim-bright-dim cycle
        // takes 1600 ms.
        twinkle.setRepeatMode(ValueAnimator.REVERSE);
        twinkle.setRepeatCount(ValueAnimator.INFINITE);
        twinkle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                glowAlpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        twinkle.start();
    }

    public void stop() {
        if (twinkle != null) {
            twinkle.cancel();
            twinkle = null;
        }
        glowAlpha = DIM_ALPHA;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here keeps an endless animator from invalidating a view that is no longer
        // shown.
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Pulls the ring in by its stroke width so the stroke is not clipped at the edge; e.g. a
        // 100×60 px view at density 2 has cx 50, cy 30 and radius 30 − 2 = 28, giving a glow
        // radius of 16.8.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        glowPaint.setAlpha(glowAlpha);
        canvas.drawCircle(cx, cy, radius * 0.6f, glowPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }
}
