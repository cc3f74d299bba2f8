/*
 * Keeps the whole state as a mirror flag and a count of quarter turns from 0 to 3, changed by four
 * action buttons and rendered with a single matrix that mirrors first and then rotates. Flips are
 * folded into those two values, so no list of steps has to be kept or replayed.
 */
package com.ralderex.app.common.views.edit.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.LinearLayout;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.EditFragment;

/**
 * Turns the picture by quarter turns and flips it. The state is a mirror followed by a number of
 * quarter turns; flips act on the picture as it is shown.
 */
public class RotateEditFragment extends EditFragment {

    /**
     * Index 0 adds three quarter turns, index 1 one, and indexes 2 and 3 flip, as handled in
     * chosen.
     */
    private static final String[] LABELS = {"\u27f2 90\u00b0", "\u27f3 90\u00b0", "\u21c6", "\u21c5"};

    private int quarterTurns;
    private boolean mirrored;
    private LinearLayout row;

    public RotateEditFragment() {
        super(BeautyActivity.EditType.RotateAndFlip);
    }

    @Override
    protected View createControls(Context context) {
        quarterTurns = 0;
        mirrored = false;
        row = choiceRow(context, LABELS, null, new Choice() {
            @Override
            public void chosen(int index) {
                if (index == 0) {
                    // Three quarter turns one way equal one the other way once reduced mod 4.
                    quarterTurns += 3;
                } else if (index == 1) {
                    quarterTurns += 1;
                } else {
                    // A flip after a turn equals the mirror before it with the turn reversed; a
                    // vertical flip is a horizontal one plus half a turn.
                    mirrored = !mirrored;
                    // With one quarter turn, a horizontal flip leaves 4 − 1 = 3 and a vertical
                    // flip leaves 6 − 1 = 5, which the next line reduces to 1.
                    quarterTurns = (index == 2 ? 4 : 6) - quarterTurns;
                }
                // Before this the value lies in 1..6 (or 0 after a flip of zero turns), so the
                // remainder is always 0..3.
                quarterTurns %= 4;
                showAllActive();
                refresh();
            }
        });
        showAllActive();
        return row;
    }

    /** The buttons are actions, not modes, so none stays marked. */
    private void showAllActive() {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setAlpha(1f);
        }
    }

    @Override
    protected boolean hasChanges() {
        return quarterTurns != 0 || mirrored;
    }

    @Override
    protected Bitmap render(Bitmap picture, float k) {
        if (!hasChanges()) {
            return picture;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(mirrored ? -1 : 1, 1);
        matrix.postRotate(90 * quarterTurns);
        // createBitmap sizes the result to the transformed bounds, so odd turns swap width and
        // height; filtering smooths the result.
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }
}
