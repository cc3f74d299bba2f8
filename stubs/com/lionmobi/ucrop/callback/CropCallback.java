// Stand-in for the image cropper's result callback.
package com.lionmobi.ucrop.callback;

import android.net.Uri;

public interface CropCallback {
    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, Uri sourceUri);

    void onCropFailure(Throwable t);
}
