/*
 * Displays the user's photo inside a frame shape. setConfig(..) supplies the shape path and mask
 * in config coordinates, plus the photo. placePhoto() builds the start of innerMatrix once the
 * view has a size, and touch gestures then post-multiply pans and zooms onto it. onDraw clips to
 * the mapped path, draws the photo through innerMatrix and lays the mask on top. Gestures, drawing
 * and callers of getInnerMatrix() all share that one matrix; callers receive the live field
 * itself.
 */
package com.ralderex.app.market.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The inner photo of a picture-in-picture frame: the photo clipped to the frame's path, with the
 * frame's mask over it. The config area is centred in the view and scaled to the view width;
 * the photo can be moved with one finger and zoomed with two. getInnerMatrix() maps the photo to
 * view coordinates.
 */
public class PIPSurfaceView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix configToView = new Matrix();
    private final Matrix innerMatrix = new Matrix();
    private final Path viewPath = new Path();
    private final ScaleGestureDetector scaleDetector;
    private Path path;
    private Bitmap photo;
    private Bitmap mask;
    private float configWidth;
    private float configHeight;
    /**
     * False until innerMatrix holds the start placement. setConfig and a size change clear it
     * again.
     */
    private boolean placed;
    /**
     * Last pointer position in view pixels. Each move adds only the distance travelled since this
     * point.
     */
    private float lastX;
    private float lastY;

    public PIPSurfaceView(Context context) {
        this(context, null);
    }

    public PIPSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooms about the fingers' focus point in view coordinates, on top of earlier
                // moves, so repeated pinches compound.
                innerMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    /**
     * Centres the config area in the view and scales it to the view width.
     */
    static void configToView(Matrix matrix, int viewWidth, int viewHeight, float configWidth, float configHeight) {
        // Translating first puts the config centre on the view centre; scaling by viewWidth /
        // configWidth about that centre then stretches the area to full width. Example: view
        // 1080x1920 with config 540x540 gives scale 2 and translate (270, 690), so the area lands
        // at x 0..1080 and y 420..1500.
        float scale = viewWidth / configWidth;
        matrix.setTranslate((viewWidth - configWidth) / 2f, (viewHeight - configHeight) / 2f);
        matrix.postScale(scale, scale, viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * The photo starts centred over the config area, which it covers.
     */
    public void setConfig(Path path, Bitmap photo, Bitmap mask, float configWidth, float configHeight) {
        this.path = path;
        this.photo = photo;
        this.mask = mask;
        this.configWidth = configWidth;
        this.configHeight = configHeight;
        // Cleared first so that placePhoto() rebuilds the start placement for the new photo. If
        // the view has no size yet, placement waits for onSizeChanged or onDraw.
        placed = false;
        placePhoto();
        invalidate();
    }

    public Matrix getInnerMatrix() {
        // Places the photo first if placement is still pending, so a caller after layout gets the
        // start placement even before the first draw.
        placePhoto();
        return innerMatrix;
    }

    public void refreshInner() {
        invalidate();
    }

    private void placePhoto() {
        // Needs a photo, a measured view and a positive config width. If any of these is missing,
        // innerMatrix is left unchanged.
        if (placed || photo == null || getWidth() == 0 || configWidth <= 0) {
            return;
        }
        configToView(configToView, getWidth(), getHeight(), configWidth, configHeight);
        // Centres the photo over the config area at its own pixel size, in config coordinates,
        // then maps the result into the view. Example: an 800x600 photo on a 540x960 config starts
        // at (-130, 180) before configToView is applied.
        innerMatrix.setTranslate((configWidth - photo.getWidth()) / 2f, (configHeight - photo.getHeight()) / 2f);
        innerMatrix.postConcat(configToView);
        placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes configToView, so the old placement would be off. Any pan or zoom is
        // dropped and the photo starts over.
        placed = false;
        placePhoto();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a photo the view declines the gesture, so touches go to the views beneath it.
        if (photo == null) {
            return false;
        }
        // The detector is fed every event, including those handled below, so it can follow both
        // fingers of a pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch running, so a pinch does not also move
                // the photo.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    innerMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                // Updated on every move, even when not panning, so the first one-finger move after
                // a pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photo == null || photo.isRecycled() || path == null) {
            return;
        }
        placePhoto();
        configToView(configToView, getWidth(), getHeight(), configWidth, configHeight);
        // The frame path is in config coordinates. It is mapped into viewPath so that the clip
        // matches the mask on screen.
        path.transform(configToView, viewPath);
        canvas.save();
        canvas.clipPath(viewPath);
        canvas.drawBitmap(photo, innerMatrix, paint);
        // The clip is undone before the mask is drawn, so the mask covers the whole config area
        // and not only the inside of the path.
        canvas.restore();
        if (mask != null && !mask.isRecycled()) {
            canvas.drawBitmap(mask, configToView, paint);
        }
    }
}
