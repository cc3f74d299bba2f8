/*
 * Collects freehand lines and paints them through drawMarks, each with the colour and width that
 * were set when its finger went down. A touch down starts a new Line at the picture point, a move
 * extends the newest line through extendLast, and other actions change nothing. Widths come from
 * the source picture's shorter side, and points are in source coordinates, so a line keeps its
 * relative thickness at any rendered size.
 */
package com.ralderex.app.common.views.edit.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.MarkEditFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws with a finger in the chosen colour and width. Lines are kept in source coordinates and
 * drawn again on whatever size of picture is rendered.
 */
public class DoodleEditFragment extends MarkEditFragment {

    /**
     * Keeps the colour of its own moment, so a later colour choice never recolours lines already
     * drawn.
     */
    private static class Line extends Stroke {
        final int color;

        Line(float[] start, float width, int color) {
            super(start, width);
            this.color = color;
        }
    }

    private final List<Line> lines = new ArrayList<>();
    private SeekBar size;

    public DoodleEditFragment() {
        super(BeautyActivity.EditType.Doodle);
    }

    @Override
    protected View createControls(Context context) {
        // Reopening the tool starts with an empty list, so hasChanges is false until the next
        // stroke.
        lines.clear();
        size = new SeekBar(context);
        LinearLayout controls = column(context);
        controls.addView(colorRow(context, null));
        controls.addView(seekRow(context, null, size, 100, 30, null));
        return controls;
    }

    @Override
    protected boolean hasChanges() {
        return !lines.isEmpty();
    }

    @Override
    protected void drawMarks(Canvas canvas) {
        Paint paint = strokePaint();
        // Lines are painted in the order they were made, so newer ones cover older ones; the
        // single paint has its colour and width reset for each line.
        for (Line line : lines) {
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width);
            canvas.drawPath(line.path, paint);
        }
    }

    @Override
    protected boolean onPictureTouch(MotionEvent event) {
        float[] p = pictureView.point(event, 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // 1% to 6% of the picture's shorter side.
                float width = Math.min(source.getWidth(), source.getHeight()) * (0.01f + 0.05f * size.getProgress() / 100f);
                // For a 1200×800 source with the bar at 30, the width is 800 × (0.01 + 0.05 × 0.3)
                // = 800 × 0.025 = 20 source pixels.
                lines.add(new Line(p, width, color));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                extendLast(lines, p);
                break;
            default:
                break;
        }
        // Every action is reported as handled, including those that change nothing.
        return true;
    }
}
