// Stand-in for the Audience Network banner view; nothing here loads one.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /**
     * The library's AdView also takes a placement id and an AdSize.
     */
    public AdView(Context context) {
        super(context);
    }
}
