/*
 * Wraps SeekBar's change listener to keep a tracking flag true between the start and the stop of a
 * touch drag. It forwards all three callbacks to an OnBubbleProgressListener. While that flag and
 * showBubble are both true, onDraw paints a round bubble with the current progress centred over
 * the thumb. Each flag change triggers invalidate, so the bubble appears and disappears with the
 * drag.
 */
package com.ralderex.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that, while dragged, shows its progress in a bubble over the thumb.
 */
public class BubbleSeekBar extends SeekBar {

    public interface OnBubbleProgressListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    private OnBubbleProgressListener listener;
    /**
     * The bubble is shown by default; setShowBubbleIndicator(false) turns it off without affecting
     * the callbacks.
     */
    private boolean showBubble = true;
    private boolean tracking;
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bubblePaint.setColor(0xCC333333);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // The listener is registered through super so that it keeps the tracking flag up to date.
        // A later setOnSeekBarChangeListener call would replace it and stop the bubble, so callers
        // use setOnBubbleSeekBarChangeListener.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Setting tracking and then invalidating makes the bubble appear on the first
                // frame of a drag. The stop callback clears it the same way.
                tracking = true;
                invalidate();
                if (listener != null) {
                    listener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void setOnBubbleSeekBarChangeListener(OnBubbleProgressListener listener) {
        this.listener = listener;
    }

    public void setShowBubbleIndicator(boolean show) {
        showBubble = show;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Outside a drag, or without a thumb drawable, only the normal bar is drawn.
        if (!showBubble || !tracking || getThumb() == null) {
            return;
        }
        Rect thumb = getThumb().getBounds();
        // Thumb bounds are relative to the track, so this adds the left padding and removes the
        // thumb offset to get view coordinates.
        float x = getPaddingLeft() - getThumbOffset() + thumb.exactCenterX();
        // The radius scales with the text. For 12sp at scaledDensity 2, the text is 24px and the
        // radius is 28.8px.
        float radius = textPaint.getTextSize() * 1.2f;
        // Over the thumb where there is room, else on it.
        float y = Math.max(radius, getPaddingTop() + thumb.top - radius);
        canvas.drawCircle(x, y, radius, bubblePaint);
        // Subtracting half of ascent plus descent centres the digits vertically on the bubble's
        // centre.
        canvas.drawText(String.valueOf(getProgress()), x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
