/*
 * Tilts the picture by turning two 0..100 bars into an inset trapezoid and mapping that trapezoid
 * onto the full frame with a four-point matrix. render returns the input itself when both bars are
 * at 50; otherwise tv and th run from −1 to 1 and set how far the ends of one edge move inward.
 * The output always has the same size as the input.
 */
package com.ralderex.app.common.views.edit.perspective;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

/**
 * Tilts the picture. A trapezoid of the picture is stretched over the whole frame, so one edge
 * seems nearer than the other and no empty corners appear. Each bar runs 0..100 with 50 as level.
 */
public class PerspectiveEditFragment extends EditFragment {

    /** The narrow edge of the trapezoid loses up to this share of its length at each end. */
    private static final float MAX_INSET = 0.25f;

    private SeekBar horizontal;
    private SeekBar vertical;

    public PerspectiveEditFragment() {
        super(BeautyActivity.EditType.LadderChange);
    }

    @Override
    protected View createControls(Context context) {
        horizontal = new SeekBar(context);
        vertical = new SeekBar(context);
        LinearLayout controls = column(context);
        // refresher is passed as the listener, so each bar movement re-renders the preview.
        controls.addView(seekRow(context, "\u2194", horizontal, 100, 50, refresher));
        controls.addView(seekRow(context, "\u2195", vertical, 100, 50, refresher));
        return controls;
    }

    @Override
    protected boolean hasChanges() {
        // 50 on both bars means level, which render turns into returning the picture unchanged.
        return horizontal.getProgress() != 50 || vertical.getProgress() != 50;
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        if (!hasChanges()) {
            return picture;
        }
        float w = picture.getWidth();
        float h = picture.getHeight();
        // Progress 0 gives −1, 50 gives 0, 75 gives 0.5 and 100 gives 1.
        float tv = (vertical.getProgress() - 50) / 50f;
        float th = (horizontal.getProgress() - 50) / 50f;
        // Corners of the trapezoid: top-left, top-right, bottom-right, bottom-left.
        float[] quad = {0, 0, w, 0, w, h, 0, h};
        // A positive vertical tilt pulls in the ends of the top edge, any other the bottom edge;
        // for w = 800 and tv = 0.5, iv = 0.5 × 0.25 × 800 = 100, so the top corners sit at x = 100
        // and x = 700.
        float iv = Math.abs(tv) * MAX_INSET * w;
        if (tv > 0) {
            quad[0] += iv;
            quad[2] -= iv;
        } else {
            quad[6] += iv;
            quad[4] -= iv;
        }
        // Odd indexes are y values: a positive horizontal tilt pulls in the right edge's ends, any
        // other the left edge's.
        float ih = Math.abs(th) * MAX_INSET * h;
        if (th > 0) {
            quad[3] += ih;
            quad[5] -= ih;
        } else {
            quad[1] += ih;
            quad[7] -= ih;
        }
        Matrix matrix = new Matrix();
        // Mapping the trapezoid onto the full rectangle stretches its narrow edge to the frame,
        // which makes that side look nearer and leaves no empty corners.
        matrix.setPolyToPoly(quad, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4);
        Bitmap out = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }
}
