// Stand-in for the DU ad network set-up: there is no network to set up here.
package com.duapps.ad.base;

import android.content.Context;

public class DuAdNetwork {
    public static void init(Context context, String configJson) {
    }
}
