/*
 * Keeps three level option views from the inflated layout mutually exclusive: selecting one clears
 * all three first, then marks the given view selected.
 */
package com.ralderex.app.beauty.panel;

import android.content.Context;
import android.view.View;

import com.ralderex.app.R;

public class BeautyLevelPanel extends BasePanel {

    View mindView, naturalView, perfectView;

    public BeautyLevelPanel(Context context, int layoutId) {
        super(context, layoutId);

        mindView = findViewById(R.id.beauty_level_mind);
        naturalView = findViewById(R.id.beauty_level_natural);
        perfectView = findViewById(R.id.beauty_level_perfect);


    }

    /**
     * Clearing first leaves at most one of the three selected, provided the view passed is one of
     * them.
     */
    public void setViewSelected(View view) {
        unselectedAll();
        view.setSelected(true);
    }

    public void unselectedAll() {
        mindView.setSelected(false);
        naturalView.setSelected(false);
        perfectView.setSelected(false);
    }
}
