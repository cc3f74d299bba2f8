// Stand-in for the filter library's GL image display: holds the picture it is given and hands it back; nothing is rendered.
package com.lionmobi.cfilter.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;

public class MagicImageDisplay {
    private Bitmap bitmap;
    private Uri mOriginBitmapUri;

    public MagicImageDisplay(Context context, GLSurfaceView surfaceView) {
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
    }

    public void setImageBitmap(Bitmap bitmap, boolean replace) {
        this.bitmap = bitmap;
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
