/*
 * Supplies per-page icons: getIconPath takes priority, and getIconResId is used when it returns
 * null.
 */
package com.ralderex.app.view.indicator;

import android.net.Uri;

/**
 * A pager adapter whose pages have icons for TabIconPageIndicator: an image Uri, or else a
 * drawable resource (0 for none).
 */
public interface IconPagerAdapter {

    Uri getIconPath(int index);

    int getIconResId(int index);
}
