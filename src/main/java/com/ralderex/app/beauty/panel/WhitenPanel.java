/*
 * Toggles between paint and eraser tool views in the inflated layout; each setter selects one and
 * deselects the other, so after either call exactly one is selected.
 */
package com.ralderex.app.beauty.panel;

import android.content.Context;
import android.view.View;

import com.ralderex.app.R;

public class WhitenPanel extends BasePanel {

    View paintView, eraserView;

    public WhitenPanel(Context context, int layoutId) {
        super(context, layoutId);

        paintView = findViewById(R.id.whiten_paint_view);
        eraserView = findViewById(R.id.whiten_eraser_view);
    }

    public void setEraserSelected() {
        eraserView.setSelected(true);
        paintView.setSelected(false);
    }

    public void setPaintSelected() {
        eraserView.setSelected(false);
        paintView.setSelected(true);
    }

}
