/*
 * Turns the seek bar's three-method change listener into a one-method callback that receives only
 * the new position.
 */
package com.ralderex.app.common.views.edit.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar for the size of an eraser or brush; reports each new position.
 */
public class EraserSeekBar extends SeekBar {

    public interface OnSeekPositionListener {
        void onSeek(int position);
    }

    public EraserSeekBar(Context context) {
        super(context);
    }

    public EraserSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EraserSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekPositionListener(final OnSeekPositionListener listener) {
        // Passing null removes the listener. Every progress change is reported, whether from the
        // user or from code, and touch start and stop are ignored.
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onSeek(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
