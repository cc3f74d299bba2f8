/*
 * Keeps a list of shapes, each a kind, colour, alpha and bounding box in source coordinates, plus
 * one list of eraser strokes shared by all shapes. A drag creates a shape on touch down and
 * resizes its box on every later event; on release a box under 2 pixels in either direction is
 * dropped, and a kept one opens the setting bars or moves the alpha bar to it. While setting() is
 * 3 touches draw eraser strokes instead. render draws all outlines on a transparent layer, rubs
 * out that layer only, then lays it over a copy of the picture, so the eraser never removes
 * picture pixels.
 */
package com.ralderex.app.common.views.edit.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws outlined shapes: a drag on the picture spans one. After the first shape the screen's alpha
 * and eraser buttons appear; alpha sets the opacity of the last shape, the eraser rubs shapes out.
 */
public class ShapeEditFragment extends EditFragment {

    /**
     * Positions match the kind values outline reads: 0 rectangle, 1 oval, 2 triangle, and any
     * other a star.
     */
    private static final String[] KINDS = {"\u25a1", "\u25cb", "\u25b3", "\u2606"};

    private static class Shape {
        int kind;
        int color;
        /**
         * Shapes start fully opaque; only the alpha bar changes this.
         */
        int alpha = 255;
        final RectF bounds = new RectF();
    }

    private final List<Shape> shapes = new ArrayList<>();
    /**
     * Rubs are applied after every shape is drawn, so an eraser stroke also cuts shapes drawn
     * later over the same spot.
     */
    private final List<Stroke> rubs = new ArrayList<>();
    private int kind;
    private float startX;
    private float startY;

    public ShapeEditFragment() {
        super(BeautyActivity.EditType.Shape);
    }

    /** The alpha bar edits the last shape. */
    @Override
    protected int settingAlpha() {
        // Returns −1 when there is no shape to edit.
        return shapes.isEmpty() ? -1 : shapes.get(shapes.size() - 1).alpha;
    }

    @Override
    protected void setSettingAlpha(int alpha) {
        // Writes to the newest shape, the one settingAlpha reported.
        shapes.get(shapes.size() - 1).alpha = alpha;
        refresh();
    }

    @Override
    protected View createControls(Context context) {
        shapes.clear();
        rubs.clear();
        kind = 0;
        LinearLayout controls = column(context);
        controls.addView(choiceRow(context, KINDS, null, new Choice() {
            @Override
            public void chosen(int index) {
                kind = index;
            }
        }));
        controls.addView(colorRow(context, null));
        addSettingBars(context, controls);
        return controls;
    }

    @Override
    public void done() {
        // The setting bars are closed before the base class finishes, both here and in reset.
        leaveSetting();
        super.done();
    }

    @Override
    public void reset() {
        leaveSetting();
        super.reset();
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
        // Shape boxes are in source units; scaling by k maps them onto the picture at its rendered
        // size.
        canvas.scale(k, k);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Outline width is an 80th of the source's shorter side, 10 units for a side of 800, and
        // scales with k like the boxes.
        paint.setStrokeWidth(Math.min(source.getWidth(), source.getHeight()) / 80f);
        for (Shape shape : shapes) {
            paint.setColor(shape.color);
            paint.setAlpha(shape.alpha);
            canvas.drawPath(outline(shape), paint);
        }
        // Rubbing the layer, not the picture, means erased spots show the picture beneath.
        rubOut(canvas, rubs);
        Bitmap out = copyOf(picture);
        // The layer is drawn at full strength since each shape's alpha is already in its pixels.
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
                // Apex at the top centre, base along the bottom edge of the box.
                path.moveTo(r.centerX(), r.top);
                path.lineTo(r.right, r.bottom);
                path.lineTo(r.left, r.bottom);
                path.close();
                break;
            default:
                // Five points, the inner corners at 40% of the outer radius.
                for (int i = 0; i < 10; i++) {
                    // Ten corners 36° apart, starting straight up; even ones reach the box edge at
                    // half its size, odd ones sit at 0.2.
                    double angle = Math.PI * i / 5 - Math.PI / 2;
                    float f = i % 2 == 0 ? 0.5f : 0.2f;
                    // Width and height are used apart, so the star stretches to fill a box that is
                    // not square.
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
        // Setting 3 is eraser mode: touches rub out rather than draw.
        if (setting() == 3) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Brush width runs from 1% to 11% of the shorter side; at half the bar it is 0.01
                // + 0.05 = 6%.
                float width = Math.min(source.getWidth(), source.getHeight()) * (0.01f + 0.1f * eraserBar.getProgress() / eraserBar.getMax());
                rubs.add(new Stroke(p, width));
            } else if (action == MotionEvent.ACTION_MOVE) {
                extendLast(rubs, p);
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
            // The box starts empty at the touch point and grows as the finger moves.
            shape.bounds.set(startX, startY, startX, startY);
            shapes.add(shape);
        } else if (!shapes.isEmpty()) {
            Shape shape = shapes.get(shapes.size() - 1);
            // Taking min and max gives a proper box whatever direction the drag goes.
            shape.bounds.set(Math.min(startX, p[0]), Math.min(startY, p[1]), Math.max(startX, p[0]), Math.max(startY, p[1]));
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (shape.bounds.width() < 2 || shape.bounds.height() < 2) {
                    // A tap spans nothing.
                    shapes.remove(shape);
                } else if (setting() == 0 && beautyActivity() != null) {
                    enterSetting();
                } else if (setting() == 2) {
                    // The alpha bar moves to the new shape.
                    changedAlphaLayout(2);
                }
            }
        }
        refresh();
        return true;
    }
}
