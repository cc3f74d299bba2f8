package com.ralderex.app.common.views.edit.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws with a finger in the chosen colour and width. Lines are kept in source coordinates and
 * drawn again on whatever size of picture is rendered.
 */
public class DoodleEditFragment extends EditFragment {

    private static class Line {
        final Path path = new Path();
        int color;
        float width;
    }

    private final List<Line> lines = new ArrayList<>();
    private int color;
    private SeekBar size;

    public DoodleEditFragment() {
        super(BeautyActivity.EditType.Doodle);
    }

    @Override
    protected View createControls(Context context) {
        lines.clear();
        color = COLORS[0];
        size = new SeekBar(context);
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.addView(choiceRow(context, null, COLORS, new Choice() {
            @Override
            public void chosen(int index) {
                color = COLORS[index];
            }
        }));
        controls.addView(seekRow(context, null, size, 100, 30, new Runnable() {
            @Override
            public void run() {
            }
        }));
        return controls;
    }

    @Override
    protected boolean hasChanges() {
        return !lines.isEmpty();
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        Bitmap out = copyOf(picture);
        Canvas canvas = new Canvas(out);
        canvas.scale(k, k);
        drawLines(canvas);
        return out;
    }

    private void drawLines(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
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
                Line line = new Line();
                line.color = color;
                // 1% to 6% of the picture's shorter side.
                line.width = Math.min(source.getWidth(), source.getHeight()) * (0.01f + 0.05f * size.getProgress() / 100f);
                line.path.moveTo(p[0], p[1]);
                // A tap leaves a dot.
                line.path.lineTo(p[0] + 0.1f, p[1]);
                lines.add(line);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!lines.isEmpty()) {
                    lines.get(lines.size() - 1).path.lineTo(p[0], p[1]);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** The preview shows the picture and the lines are drawn over it, so moves need no render. */
    @Override
    protected Bitmap preview(Bitmap picture, float k) {
        return picture;
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        drawLines(canvas);
    }
}
