/*
 * Click listener that hides the gesture guide view of the BeautyActivity held in activity.
 */
package com.ralderex.app.beauty.activity;

import android.view.View;

class GestureGuideDismissListener implements View.OnClickListener {
    BeautyActivity activity;

    @Override
    public void onClick(View v) {
        activity.gestureGuideView.setVisibility(View.GONE);
    }
}
