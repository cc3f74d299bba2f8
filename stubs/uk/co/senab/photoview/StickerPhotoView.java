// Stand-in for the photo-view library's sticker editor: stickers over a background photo, with opacity and eraser editing, composed into a bitmap.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lionmobi.photoedit.sticker.BitmapSticker;
import com.lionmobi.photoedit.sticker.Sticker;
import com.lionmobi.photoedit.sticker.StickerIcons;
import com.lionmobi.photoedit.sticker.StickerView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class StickerPhotoView extends StickerView {
    /** One-value consumer. */
    public interface Consumer<T> {
        void consume(T t);
    }

    /** Two-value consumer. */
    public interface BiConsumer<T, U> {
        void consume(T t, U u);
    }

    /** Sticker events: an eraser stroke ended; a tap on the focused sticker asks for its settings. */
    public enum StickerEvent {
        OnEraserEnd, OtherSetting
    }

    private static class Erase {
        final BitmapSticker sticker;
        final Path path = new Path();
        final Paint paint;

        Erase(BitmapSticker sticker, Paint paint) {
            this.sticker = sticker;
            this.paint = paint;
        }
    }

    private final Map<StickerEvent, Consumer<Sticker>> stickerListeners = new EnumMap<StickerEvent, Consumer<Sticker>>(StickerEvent.class);
    private final List<Erase> erases = new ArrayList<Erase>();
    private final List<Erase> undoneErases = new ArrayList<Erase>();
    private final Map<BitmapSticker, Integer> alphaBeforeSetting = new IdentityHashMap<BitmapSticker, Integer>();
    private BiConsumer<Sticker, Sticker> focusListener;
    private BiConsumer<Float, Float> photoTapListener;
    private Runnable outsidePhotoTapListener;
    private volatile Bitmap backgroundBitmap;
    private boolean inOtherSetting;
    private boolean eraser;
    private boolean blur;
    private int eraserSize;
    private float eraserBlurRadius;
    private Erase currentErase;

    public StickerPhotoView(Context context) {
        this(context, null);
    }

    public StickerPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eraserSize = Math.round(20 * context.getResources().getDisplayMetrics().density);
    }

    public void setBackgroundImageBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        postInvalidate();
    }

    /** The handle icons are not drawn by this stand-in. */
    public void setStickerIcons(Context context, StickerIcons.StickerIcon[] icons) {
    }

    public void registerOnFocusListener(BiConsumer<Sticker, Sticker> listener) {
        focusListener = listener;
    }

    public void registerStickerListener(StickerEvent event, Consumer<Sticker> listener) {
        stickerListeners.put(event, listener);
    }

    /** The listener gets the tap as fractions (0..1) of the photo's width and height. */
    public void registerOnPhotoTapListener(BiConsumer<Float, Float> listener) {
        photoTapListener = listener;
    }

    public void registerOnOutsidePhotoTapListener(Runnable listener) {
        outsidePhotoTapListener = listener;
    }

    public boolean isInOtherSetting() {
        return inOtherSetting;
    }

    /** Entering the setting (opacity or eraser) starts an operation that saveOperate keeps and cancelOperate undoes. */
    public void setInOtherSetting(boolean inOtherSetting) {
        if (inOtherSetting && !this.inOtherSetting) {
            alphaBeforeSetting.clear();
            for (Sticker sticker : getStickers()) {
                if (sticker instanceof BitmapSticker) {
                    alphaBeforeSetting.put((BitmapSticker) sticker, ((BitmapSticker) sticker).getAlpha());
                }
            }
            erases.clear();
            undoneErases.clear();
        }
        this.inOtherSetting = inOtherSetting;
    }

    public void saveOperate() {
        endOperation();
    }

    public void cancelOperate() {
        for (int i = erases.size() - 1; i >= 0; i--) {
            erases.get(i).sticker.removeErase(erases.get(i).path);
        }
        for (Map.Entry<BitmapSticker, Integer> entry : alphaBeforeSetting.entrySet()) {
            entry.getKey().setAlpha(entry.getValue());
        }
        endOperation();
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    /** A soft eraser has a blurred edge. */
    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    /** size: stroke width in view pixels; blurRadius: soft edge radius, half the size when not positive. */
    public void setEraserSize(int size, float blurRadius) {
        eraserSize = Math.max(1, size);
        eraserBlurRadius = blurRadius;
    }

    public void undoEraser() {
        if (!erases.isEmpty()) {
            Erase erase = erases.remove(erases.size() - 1);
            erase.sticker.removeErase(erase.path);
            undoneErases.add(erase);
            invalidate();
        }
    }

    public void recoverEraser() {
        if (!undoneErases.isEmpty()) {
            Erase erase = undoneErases.remove(undoneErases.size() - 1);
            erase.sticker.addErase(erase.path, erase.paint);
            erases.add(erase);
            invalidate();
        }
    }

    public boolean isCanUndo() {
        return !erases.isEmpty();
    }

    public boolean isCanRecover() {
        return !undoneErases.isEmpty();
    }

    /** Composes the photo and the stickers at the photo's size on a worker thread and hands the result to the consumer there. */
    public void asyncCreateBitmapWithInitialScale(final Consumer<Bitmap> consumer) {
        final Bitmap background = backgroundBitmap;
        final List<Sticker> stickers = getStickers();
        final RectF photoRect = photoRect();
        final int viewWidth = Math.max(1, getWidth());
        final int viewHeight = Math.max(1, getHeight());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = background == null ? null : background.copy(Bitmap.Config.ARGB_8888, true);
                boolean onPhoto = result != null && photoRect.width() > 0;
                if (result == null) {
                    result = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(result);
                if (onPhoto) {
                    float scale = result.getWidth() / photoRect.width();
                    canvas.scale(scale, scale);
                    canvas.translate(-photoRect.left, -photoRect.top);
                }
                for (Sticker sticker : stickers) {
                    sticker.draw(canvas);
                }
                consumer.consume(result);
            }
        }).start();
    }

    @Override
    protected void onStickerFocusChanged(Sticker oldSticker, Sticker newSticker) {
        if (focusListener != null) {
            focusListener.consume(oldSticker, newSticker);
        }
    }

    @Override
    protected void onTap(Sticker hit, float x, float y) {
        if (hit != null) {
            if (hit == getCurrentSticker()) {
                notifySticker(StickerEvent.OtherSetting, hit);
            } else {
                setCurrentSticker(hit);
            }
            return;
        }
        RectF photo = photoRect();
        if (backgroundBitmap != null && photo.contains(x, y)) {
            if (photoTapListener != null) {
                photoTapListener.consume((x - photo.left) / photo.width(), (y - photo.top) / photo.height());
            }
        } else if (outsidePhotoTapListener != null) {
            outsidePhotoTapListener.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap background = backgroundBitmap;
        if (background != null) {
            canvas.drawBitmap(background, null, photoRect(), null);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Sticker current = getCurrentSticker();
        if (!eraser || !inOtherSetting || !(current instanceof BitmapSticker)) {
            return super.onTouchEvent(event);
        }
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        current.getMatrix().invert(inverse);
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentErase = new Erase((BitmapSticker) current, erasePaint((BitmapSticker) current));
                currentErase.path.moveTo(point[0], point[1]);
                currentErase.path.lineTo(point[0] + 0.1f, point[1]);
                currentErase.sticker.addErase(currentErase.path, currentErase.paint);
                erases.add(currentErase);
                undoneErases.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentErase != null) {
                    currentErase.path.lineTo(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentErase != null) {
                    currentErase = null;
                    notifySticker(StickerEvent.OnEraserEnd, current);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void endOperation() {
        erases.clear();
        undoneErases.clear();
        alphaBeforeSetting.clear();
        inOtherSetting = false;
        invalidate();
    }

    private void notifySticker(StickerEvent event, Sticker sticker) {
        Consumer<Sticker> listener = stickerListeners.get(event);
        if (listener != null) {
            listener.consume(sticker);
        }
    }

    /** A clearing stroke sized in the sticker's own coordinates from the eraser's view size. */
    private Paint erasePaint(BitmapSticker sticker) {
        Matrix inverse = new Matrix();
        sticker.getMatrix().invert(inverse);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStrokeWidth(inverse.mapRadius(eraserSize));
        if (blur) {
            float radius = eraserBlurRadius > 0 ? eraserBlurRadius : eraserSize / 2f;
            paint.setMaskFilter(new BlurMaskFilter(inverse.mapRadius(radius), BlurMaskFilter.Blur.NORMAL));
        }
        return paint;
    }

    /** Where the background photo is shown: fitted and centred in the view. */
    private RectF photoRect() {
        Bitmap background = backgroundBitmap;
        int width = getWidth();
        int height = getHeight();
        if (background == null || width == 0 || height == 0) {
            return new RectF(0, 0, width, height);
        }
        float scale = Math.min((float) width / background.getWidth(), (float) height / background.getHeight());
        float shownWidth = background.getWidth() * scale;
        float shownHeight = background.getHeight() * scale;
        float left = (width - shownWidth) / 2f;
        float top = (height - shownHeight) / 2f;
        return new RectF(left, top, left + shownWidth, top + shownHeight);
    }
}
