/*
 * Colour adjustment tool. Three bars feed matrix(), which builds one ColorMatrix, and
 * applyColorMatrix runs it over the picture. Each bar move re-renders the preview through
 * refresher, and any bar away from 100 counts as a change.
 */
package com.ralderex.app.common.views.edit.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

/**
 * Brightness, contrast and saturation through one ColorMatrix. Each bar runs 0..200 with 100 as
 * "unchanged".
 */
public class AdjustEditFragment extends EditFragment {

    private SeekBar brightness;
    private SeekBar contrast;
    private SeekBar saturation;

    public AdjustEditFragment() {
        super(BeautyActivity.EditType.Adjust);
    }

    @Override
    protected View createControls(Context context) {
        // New bars are made each time the tool opens, so every opening starts unchanged.
        brightness = new SeekBar(context);
        contrast = new SeekBar(context);
        saturation = new SeekBar(context);
        LinearLayout controls = column(context);
        controls.addView(seekRow(context, "Brightness", brightness, 200, 100, refresher));
        controls.addView(seekRow(context, "Contrast", contrast, 200, 100, refresher));
        controls.addView(seekRow(context, "Saturation", saturation, 200, 100, refresher));
        return controls;
    }

    @Override
    protected boolean hasChanges() {
        return brightness.getProgress() != 100 || contrast.getProgress() != 100 || saturation.getProgress() != 100;
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        // k is unused because a colour change does not depend on the picture's size.
        return applyColorMatrix(picture, matrix(brightness.getProgress(), contrast.getProgress(), saturation.getProgress()));
    }

    /** Saturation 0..2, then contrast 0.5..1.5 around mid-grey, then brightness -100..+100. */
    private static ColorMatrix matrix(int brightness, int contrast, int saturation) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation progress 100 gives factor 1 (no change), 0 gives grey and 200 doubles it.
        matrix.setSaturation(saturation / 100f);
        // Contrast 0 gives c = 0.5, 100 gives 1 and 200 gives 1.5.
        float c = 0.5f + contrast / 200f;
        // The offset keeps mid-grey fixed: for c = 1.5, t = -64, and 128 * 1.5 - 64 = 128.
        float t = 128f * (1f - c);
        matrix.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0}));
        // Brightness 100 adds nothing; 0 subtracts 100 and 200 adds 100 to each colour channel on
        // the 0..255 scale.
        float b = brightness - 100f;
        matrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0}));
        return matrix;
    }
}
