// Stand-in for the sticker library's sticker layer: a view that holds stickers, lets the user pick and drag them, and draws them.
package com.lionmobi.photoedit.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickerView extends View {
    public interface DragCallback {
        void onStickerDragFree();

        void onStickerDragging();
    }

    private final List<Sticker> stickers = new ArrayList<Sticker>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private Sticker currentSticker;
    private boolean locked;
    private boolean constrained;
    private DragCallback dragCallback;

    private Sticker touchedSticker;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /** Adds the sticker in the middle of the view and gives it the focus. */
    public void addSticker(Sticker sticker) {
        addStickerAt(sticker, 0.5f);
        setCurrentSticker(sticker);
    }

    /** Scales the sticker to at most half the view, centres it across at the given height fraction, and adds it. */
    protected void addStickerAt(Sticker sticker, float centerYFraction) {
        Matrix matrix = sticker.getMatrix();
        matrix.reset();
        float width = getWidth();
        float height = getHeight();
        if (width > 0 && height > 0) {
            float scale = Math.min(1f, Math.min(width / 2f / sticker.getWidth(), height / 2f / sticker.getHeight()));
            matrix.postScale(scale, scale);
            matrix.postTranslate((width - sticker.getWidth() * scale) / 2f,
                    height * centerYFraction - sticker.getHeight() * scale / 2f);
        }
        stickers.add(sticker);
        invalidate();
    }

    public void removeAllStickers() {
        stickers.clear();
        setCurrentSticker(null);
        invalidate();
    }

    /** A snapshot, in drawing order. */
    public List<Sticker> getStickers() {
        return Collections.unmodifiableList(new ArrayList<Sticker>(stickers));
    }

    public int getStickerCount() {
        return stickers.size();
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public void cancelHandlingStickerFocus() {
        setCurrentSticker(null);
    }

    public void setStickerViewLocked(boolean locked) {
        this.locked = locked;
    }

    /** A constrained view keeps the centre of a dragged sticker inside its bounds. */
    public void setStickerViewConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setStickerDragCallback(DragCallback callback) {
        dragCallback = callback;
    }

    protected void setCurrentSticker(Sticker sticker) {
        if (sticker == currentSticker) {
            return;
        }
        Sticker old = currentSticker;
        currentSticker = sticker;
        invalidate();
        onStickerFocusChanged(old, sticker);
    }

    protected void onStickerFocusChanged(Sticker oldSticker, Sticker newSticker) {
    }

    /** Called after the user has dragged a sticker to a new place. */
    protected void onStickerMoved(Sticker sticker) {
    }

    /** A tap without drag; hit is the topmost sticker under it, or null. */
    protected void onTap(Sticker hit, float x, float y) {
        setCurrentSticker(hit);
    }

    protected void drawStickers(Canvas canvas) {
        for (Sticker sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStickers(canvas);
        if (currentSticker != null) {
            float[] corners = {0, 0, currentSticker.getWidth(), 0, currentSticker.getWidth(), currentSticker.getHeight(),
                    0, currentSticker.getHeight()};
            currentSticker.getMatrix().mapPoints(corners);
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], borderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedSticker = findSticker(x, y);
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedSticker != null) {
                    if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                        setCurrentSticker(touchedSticker);
                        if (dragCallback != null) {
                            dragCallback.onStickerDragging();
                        }
                    }
                    if (dragging) {
                        touchedSticker.getMatrix().postTranslate(x - lastX, y - lastY);
                        if (constrained) {
                            keepCentreInside(touchedSticker);
                        }
                        invalidate();
                    }
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    onStickerMoved(touchedSticker);
                    if (dragCallback != null) {
                        dragCallback.onStickerDragFree();
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(touchedSticker, x, y);
                }
                touchedSticker = null;
                break;
            default:
                break;
        }
        return true;
    }

    private Sticker findSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private void keepCentreInside(Sticker sticker) {
        float[] centre = {sticker.getWidth() / 2f, sticker.getHeight() / 2f};
        sticker.getMatrix().mapPoints(centre);
        float dx = Math.max(0, Math.min(getWidth(), centre[0])) - centre[0];
        float dy = Math.max(0, Math.min(getHeight(), centre[1])) - centre[1];
        sticker.getMatrix().postTranslate(dx, dy);
    }
}
