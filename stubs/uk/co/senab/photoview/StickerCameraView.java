// Stand-in for the photo-view library's sticker layer over the camera preview: holds stickers and scene stickers and draws them into a taken picture.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lionmobi.photoedit.sticker.Sticker;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.lionmobi.photoedit.sticker.StickerDrawable;
import com.lionmobi.photoedit.sticker.StickerIcon;
import com.lionmobi.photoedit.sticker.StickerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class StickerCameraView extends StickerView {
    /** Told when the user moves one of the scene's stickers. */
    public interface SceneStickerListener {
        void onSceneStickerChanged(String baseName);
    }

    private SceneStickerListener sceneStickerListener;

    public StickerCameraView(Context context) {
        super(context);
    }

    public StickerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The handle icons are not drawn by this stand-in. */
    public void setStickerIcons(Context context, StickerIcon.Action[] icons) {
    }

    public void setSceneStickerListener(SceneStickerListener listener) {
        sceneStickerListener = listener;
    }

    /**
     * Adds a scene's stickers, spread down the middle of the view. Each picture is read from the
     * file at its path, or else from the asset at that path; one that can't be read is left out.
     */
    public void setSceneElementList(List<StickerBean> beans) {
        int count = beans.size();
        for (int i = 0; i < count; i++) {
            StickerBean bean = beans.get(i);
            Drawable drawable = loadDrawable(bean.getPath());
            if (drawable != null) {
                addStickerAt(new StickerDrawable(drawable, bean), (i + 1f) / (count + 1f));
            }
        }
    }

    /**
     * Returns a copy of the picture with the stickers drawn on it. The view is scaled to the
     * picture by initialScale, or, when that is not positive, by the picture's width over the view's.
     */
    public Bitmap createBitmapWithInitialScale(Bitmap picture, float initialScale) {
        if (picture == null) {
            return null;
        }
        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        if (result == null) {
            return null;
        }
        float scale = initialScale > 0 ? initialScale
                : (getWidth() > 0 ? (float) result.getWidth() / getWidth() : 1f);
        Canvas canvas = new Canvas(result);
        canvas.scale(scale, scale);
        drawStickers(canvas);
        return result;
    }

    @Override
    protected void onStickerMoved(Sticker sticker) {
        if (sceneStickerListener != null && sticker instanceof StickerDrawable) {
            String baseName = ((StickerDrawable) sticker).getSceneBaseName();
            if (baseName != null) {
                sceneStickerListener.onSceneStickerChanged(baseName);
            }
        }
    }

    private Drawable loadDrawable(String path) {
        if (path == null) {
            return null;
        }
        if (new File(path).isFile()) {
            return Drawable.createFromPath(path);
        }
        try {
            InputStream in = getContext().getAssets().open(path);
            try {
                return Drawable.createFromStream(in, path);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
