package com.ralderex.app.common.views.edit.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;
import com.ralderex.app.common.views.edit.sticker.EraserSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws outlined shapes: a drag on the picture spans one. After the first shape the screen's alpha
 * and eraser buttons appear; alpha sets the opacity of the last shape, the eraser rubs shapes out.
 */
public class ShapeEditFragment extends EditFragment {

    private static final String[] KINDS = {"\u25a1", "\u25cb", "\u25b3", "\u2606"};

    private static class Shape {
        int kind;
        int color;
        int alpha = 255;
        final RectF bounds = new RectF();
    }

    private static class Rub {
        final Path path = new Path();
        float width;
    }

    private final List<Shape> shapes = new ArrayList<>();
    private final List<Rub> rubs = new ArrayList<>();
    private int kind;
    private int color;
    /** 0 while drawing, 2 with the alpha bar, 3 with the eraser. */
    private int setting;
    private SeekBar alphaBar;
    private View alphaRow;
    private EraserSeekBar eraserBar;
    private float startX;
    private float startY;

    public ShapeEditFragment() {
        super(BeautyActivity.EditType.Shape);
    }

    public boolean isInSetting() {
        return setting != 0;
    }

    /** 2 shows the alpha bar, 3 the eraser; any other value leaves the setting. */
    public void changedAlphaLayout(int mode) {
        setting = mode == 2 || mode == 3 ? mode : 0;
        if (alphaBar != null) {
            alphaRow.setVisibility(setting == 2 ? View.VISIBLE : View.GONE);
            eraserBar.setVisibility(setting == 3 ? View.VISIBLE : View.GONE);
            if (setting == 2 && !shapes.isEmpty()) {
                alphaBar.setProgress(shapes.get(shapes.size() - 1).alpha);
            }
        }
    }

    @Override
    protected View createControls(Context context) {
        shapes.clear();
        rubs.clear();
        kind = 0;
        color = COLORS[0];
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.addView(choiceRow(context, KINDS, null, new Choice() {
            @Override
            public void chosen(int index) {
                kind = index;
            }
        }));
        controls.addView(choiceRow(context, null, COLORS, new Choice() {
            @Override
            public void chosen(int index) {
                color = COLORS[index];
            }
        }));
        alphaBar = new SeekBar(context);
        alphaRow = seekRow(context, "\u03b1", alphaBar, 255, 255, new Runnable() {
            @Override
            public void run() {
                if (!shapes.isEmpty() && setting == 2) {
                    shapes.get(shapes.size() - 1).alpha = alphaBar.getProgress();
                    refresh();
                }
            }
        });
        controls.addView(alphaRow);
        eraserBar = new EraserSeekBar(context);
        eraserBar.setMax(100);
        eraserBar.setProgress(30);
        controls.addView(eraserBar);
        changedAlphaLayout(View.INVISIBLE);
        return controls;
    }

    @Override
    public void done() {
        leaveSetting();
        super.done();
    }

    @Override
    public void reset() {
        leaveSetting();
        super.reset();
    }

    private void leaveSetting() {
        if (beautyActivity() != null) {
            beautyActivity().hideSettingBottom();
        }
        changedAlphaLayout(View.INVISIBLE);
    }

    @Override
    protected boolean hasChanges() {
        return !shapes.isEmpty();
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        if (shapes.isEmpty()) {
            return picture;
        }
        Bitmap layer = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(layer);
        canvas.scale(k, k);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.min(source.getWidth(), source.getHeight()) / 80f);
        for (Shape shape : shapes) {
            paint.setColor(shape.color);
            paint.setAlpha(shape.alpha);
            canvas.drawPath(outline(shape), paint);
        }
        Paint rubber = new Paint(Paint.ANTI_ALIAS_FLAG);
        rubber.setStyle(Paint.Style.STROKE);
        rubber.setStrokeCap(Paint.Cap.ROUND);
        rubber.setStrokeJoin(Paint.Join.ROUND);
        rubber.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (Rub rub : rubs) {
            rubber.setStrokeWidth(rub.width);
            canvas.drawPath(rub.path, rubber);
        }
        Bitmap out = copyOf(picture);
        new Canvas(out).drawBitmap(layer, 0, 0, null);
        return out;
    }

    private static Path outline(Shape shape) {
        RectF r = shape.bounds;
        Path path = new Path();
        switch (shape.kind) {
            case 0:
                path.addRect(r, Path.Direction.CW);
                break;
            case 1:
                path.addOval(r, Path.Direction.CW);
                break;
            case 2:
                path.moveTo(r.centerX(), r.top);
                path.lineTo(r.right, r.bottom);
                path.lineTo(r.left, r.bottom);
                path.close();
                break;
            default:
                // Five points, the inner corners at 40% of the outer radius.
                for (int i = 0; i < 10; i++) {
                    double angle = Math.PI * i / 5 - Math.PI / 2;
                    float f = i % 2 == 0 ? 0.5f : 0.2f;
                    float x = r.centerX() + (float) Math.cos(angle) * r.width() * f;
                    float y = r.centerY() + (float) Math.sin(angle) * r.height() * f;
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                break;
        }
        return path;
    }

    @Override
    protected boolean onPictureTouch(MotionEvent event) {
        float[] p = pictureView.point(event, 0);
        int action = event.getActionMasked();
        if (setting == 3) {
            if (action == MotionEvent.ACTION_DOWN) {
                Rub rub = new Rub();
                rub.width = Math.min(source.getWidth(), source.getHeight()) * (0.01f + 0.1f * eraserBar.getProgress() / eraserBar.getMax());
                rub.path.moveTo(p[0], p[1]);
                rub.path.lineTo(p[0] + 0.1f, p[1]);
                rubs.add(rub);
            } else if (action == MotionEvent.ACTION_MOVE && !rubs.isEmpty()) {
                rubs.get(rubs.size() - 1).path.lineTo(p[0], p[1]);
            }
            refresh();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            startX = p[0];
            startY = p[1];
            Shape shape = new Shape();
            shape.kind = kind;
            shape.color = color;
            shape.bounds.set(startX, startY, startX, startY);
            shapes.add(shape);
        } else if (!shapes.isEmpty()) {
            Shape shape = shapes.get(shapes.size() - 1);
            shape.bounds.set(Math.min(startX, p[0]), Math.min(startY, p[1]), Math.max(startX, p[0]), Math.max(startY, p[1]));
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (shape.bounds.width() < 2 || shape.bounds.height() < 2) {
                    // A tap spans nothing.
                    shapes.remove(shape);
                } else if (setting == 0 && beautyActivity() != null) {
                    beautyActivity().showSettingBottom();
                    changedAlphaLayout(2);
                } else if (setting == 2) {
                    alphaBar.setProgress(shape.alpha);
                }
            }
        }
        refresh();
        return true;
    }
}
