// Stand-in for the filter library's GL camera preview view: a plain surface; tap-to-focus is only a flag here.
package com.lionmobi.cfilter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class LionCameraSurface extends SurfaceView {
    private boolean safeToTouchFocus;

    public LionCameraSurface(Context context) {
        super(context);
    }

    public LionCameraSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSafeToTouchFocus(boolean safe) {
        safeToTouchFocus = safe;
    }
}
