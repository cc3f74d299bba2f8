/*
 * Draws a red dot over the image when setShowDot(true) is set. The dot is placed inside the
 * top-right padding corner and redrawn after each toggle.
 */
package com.ralderex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can show a small red dot in its top right corner, as a "new" badge.
 */
public class DotImageView extends ImageView {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showDot;

    public DotImageView(Context context) {
        super(context);
        // Both constructors set the colour, because each calls a different super constructor
        // instead of chaining.
        dotPaint.setColor(Color.RED);
    }

    public DotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.RED);
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot is drawn after the image so that it stays on top.
        super.onDraw(canvas);
        if (showDot) {
            // The radius is 4dp. At density 3 that is 12px, and the centre sits 12px in from the
            // right and top padding edges, so the dot just touches both.
            float radius = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() - getPaddingRight() - radius, getPaddingTop() + radius, radius, dotPaint);
        }
    }
}
