/*
 * Crop tool. A choiceRow of fixed ratios sets ratio, and frame() turns ratio and the fractional
 * centre into the largest rectangle of that ratio inside a picture of any size. The same settings
 * therefore serve both the overlay in source coordinates and the full-size render. The preview
 * shows the uncropped picture with the area outside the frame darkened, and drags move the centre.
 * Original (ratio 0) means the whole picture and turns dragging off.
 */
package com.ralderex.app.common.views.edit.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

/**
 * Crops to a fixed ratio. The frame is the largest one of that ratio; dragging on the picture moves
 * it.
 */
public class CropEditFragment extends EditFragment {

    private static final String[] LABELS = {"Original", "1:1", "4:3", "3:4", "16:9", "9:16"};
    /**
     * Matched by index with LABELS; 0 stands for the whole picture.
     */
    private static final float[] RATIOS = {0f, 1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f};

    private float ratio;
    /** Centre of the frame, as a fraction of the picture's size. */
    private float centerX;
    private float centerY;
    /**
     * Last touch point in source coordinates; each move is measured from it.
     */
    private float lastX;
    private float lastY;

    public CropEditFragment() {
        super(BeautyActivity.EditType.Crop);
    }

    @Override
    protected View createControls(Context context) {
        // These match the first choice, Original, which choiceRow marks as chosen without calling
        // the callback.
        ratio = 0f;
        centerX = 0.5f;
        centerY = 0.5f;
        return choiceRow(context, LABELS, null, new Choice() {
            @Override
            public void chosen(int index) {
                ratio = RATIOS[index];
                refresh();
            }
        });
    }

    @Override
    protected boolean hasChanges() {
        // Called only once source is known to be non-null. A ratio equal to the picture's own,
        // such as 4:3 on 4000x3000, gives the full frame and counts as no change.
        Rect frame = frame(source.getWidth(), source.getHeight());
        return frame.width() != source.getWidth() || frame.height() != source.getHeight();
    }

    /** The frame for a picture of the given size. */
    private Rect frame(int width, int height) {
        if (ratio <= 0f) {
            return new Rect(0, 0, width, height);
        }
        int w = width;
        // Tries the full width first and switches to the full height if that is too tall. For
        // 4000x3000 at 1:1, h = 4000 > 3000, so h = 3000 and w = 3000.
        int h = Math.round(width / ratio);
        if (h > height) {
            h = height;
            w = Math.round(height * ratio);
        }
        // Rounding could push a side past the picture or down to zero, so each side is kept within
        // 1..size.
        w = Math.max(1, Math.min(w, width));
        h = Math.max(1, Math.min(h, height));
        // Places the frame around the centre and then clamps it inside the picture; in the
        // example, with centre 0.5, the frame runs from 500,0 to 3500,3000.
        int left = Math.round(centerX * width - w / 2f);
        int top = Math.round(centerY * height - h / 2f);
        left = Math.max(0, Math.min(left, width - w));
        top = Math.max(0, Math.min(top, height - h));
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected Bitmap preview(Bitmap picture, float k) {
        return picture;
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        Rect frame = frame(picture.getWidth(), picture.getHeight());
        // Cuts a region out of the given picture without drawing; the frame is computed for this
        // picture's own size.
        return Bitmap.createBitmap(picture, frame.left, frame.top, frame.width(), frame.height());
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        if (source == null) {
            return;
        }
        Rect frame = frame(source.getWidth(), source.getHeight());
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        // With even-odd fill the inner rectangle cuts a hole in the outer one, so only the area
        // outside the frame is darkened.
        outside.addRect(0, 0, source.getWidth(), source.getHeight(), Path.Direction.CW);
        outside.addRect(frame.left, frame.top, frame.right, frame.bottom, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        // Dividing by the view scale keeps the border 2 view pixels wide at any zoom.
        paint.setStrokeWidth(2f / pictureView.scale());
        canvas.drawRect(frame, paint);
    }

    @Override
    protected boolean onPictureTouch(MotionEvent event) {
        // Touches are not taken in Original mode, since the frame fills the picture and cannot
        // move.
        if (source == null || ratio <= 0f) {
            return false;
        }
        float[] p = pictureView.point(event, 0);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The drag in source pixels becomes a change in the fractional centre; 400 pixels on a
            // 4000-wide source moves it by 0.1.
            centerX = Math.max(0f, Math.min(1f, centerX + (p[0] - lastX) / source.getWidth()));
            centerY = Math.max(0f, Math.min(1f, centerY + (p[1] - lastY) / source.getHeight()));
            Rect frame = frame(source.getWidth(), source.getHeight());
            // The centre is reset to where the clamped frame actually sits, so dragging past an
            // edge stores no extra offset that would have to be undone before the frame moves
            // back.
            centerX = frame.exactCenterX() / source.getWidth();
            centerY = frame.exactCenterY() / source.getHeight();
        }
        // Stored for every action, so a down event sets the starting point without moving the
        // frame.
        lastX = p[0];
        lastY = p[1];
        // Returning true for the down event keeps the later move events coming to this view.
        return true;
    }
}
