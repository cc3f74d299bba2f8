/*
 * Draws a fully rounded track with a rounded fill clipped to the progress fraction, then draws the
 * text centred over both. Progress is clamped to 0–100 and a null text becomes empty, so onDraw
 * always has valid values. Each setter calls invalidate.
 */
package com.ralderex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralderex.app.R;

/**
 * A rounded download bar that fills from the left with the progress (0-100) and shows a text in
 * its middle.
 */
public class DownloadProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private String text = "";

    public DownloadProgressBar(Context context) {
        this(context, null);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The track colour shows where the fill has not reached, and the progress paint gives the
        // filled part.
        trackPaint.setColor(getResources().getColor(R.color.download_blue));
        progressPaint.setColor(getResources().getColor(R.color.main_blue));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void updateProgress(int progress) {
        // Out-of-range values are clamped: −5 becomes 0 and 130 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void updateProgressText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height gives semicircular ends.
        float radius = getHeight() / 2f;
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(bounds, radius, radius, trackPaint);
        // Zero progress skips the fill entirely.
        if (progress > 0) {
            canvas.save();
            // The whole rounded bar is drawn under a rectangular clip, so the fill keeps the
            // rounded left end and gets a straight right edge. For example, width 300 at 40% clips
            // at x = 120.
            canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
            canvas.drawRoundRect(bounds, radius, radius, progressPaint);
            canvas.restore();
        }
        // Ascent is negative and descent is positive, so subtracting their half-sum centres the
        // glyph box vertically. With ascent −20 and descent 5 the baseline is height/2 + 7.5.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
