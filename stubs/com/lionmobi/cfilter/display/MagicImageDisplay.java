// Stand-in for the filter library's GL image display: holds the picture it is given and hands it back, and shows it
// fitted in the middle of the surface view as the view's background (FitDrawable); nothing is rendered with GL.
package com.lionmobi.cfilter.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;

public class MagicImageDisplay {
    private final FitDrawable shown = new FitDrawable();
    private Bitmap bitmap;
    private Uri mOriginBitmapUri;

    public MagicImageDisplay(Context context, GLSurfaceView surfaceView) {
        surfaceView.setBackground(shown);
    }

    /** The GL display would show the original while touched; without a renderer there is nothing to switch. */
    public void setSurfaceOnTouch() {
    }

    public Uri getmOriginBitmapUri() {
        return mOriginBitmapUri;
    }

    public void setmOriginBitmapUri(Uri uri) {
        mOriginBitmapUri = uri;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        shown.setBitmap(bitmap);
    }

    public void setImageBitmap(Bitmap bitmap, boolean replace) {
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        bitmap = null;
    }
}
