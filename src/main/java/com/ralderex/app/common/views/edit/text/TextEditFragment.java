/*
 * Lets the user type one line of text and place it on the picture. The EditText and colour row
 * built in createControls feed drawMarks, which paints the trimmed text centred on x, y. Each
 * keystroke or colour pick invalidates pictureView so the text is redrawn. A touch moves x, y to
 * the touched point. createControls must run before text(), hasChanges() or drawMarks(), since
 * they read input.
 */
package com.ralderex.app.common.views.edit.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.common.views.edit.MarkEditFragment;

/**
 * Writes the typed text on the picture in the chosen colour. The text starts in the middle; a
 * touch or drag on the picture moves it there.
 */
public class TextEditFragment extends MarkEditFragment {

    private EditText input;
    /** Centre of the text in source coordinates. */
    private float x;
    private float y;

    public TextEditFragment() {
        super(BeautyActivity.EditType.Text);
    }

    @Override
    protected View createControls(Context context) {
        // With no source yet, x and y keep their earlier values, which start at 0.
        if (source != null) {
            x = source.getWidth() / 2f;
            y = source.getHeight() / 2f;
        }
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("Aa");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                pictureView.invalidate();
            }
        });
        LinearLayout controls = column(context);
        controls.addView(input);
        controls.addView(colorRow(context, new Runnable() {
            @Override
            public void run() {
                pictureView.invalidate();
            }
        }));
        return controls;
    }

    private String text() {
        // Trimming makes text of only spaces count as empty, so it is neither drawn nor reported
        // as a change.
        return input.getText().toString().trim();
    }

    @Override
    protected boolean hasChanges() {
        return text().length() > 0;
    }

    /** The text is a tenth of the picture's width high, with a soft shadow to stand out. */
    @Override
    protected void drawMarks(Canvas canvas) {
        String text = text();
        if (text.length() == 0 || source == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // For a 1080-wide picture the text is 108 high, and the shadow radius below is 108 / 20 =
        // 5.4.
        paint.setTextSize(source.getWidth() / 10f);
        // Opaque black text gets a half-transparent white shadow; every other colour gets a
        // half-transparent black one.
        paint.setShadowLayer(paint.getTextSize() / 20f, 0, 0, color == 0xFF000000 ? 0x80FFFFFF : 0x80000000);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so moving the baseline by half their sum
        // centres the glyphs on y; with ascent -100 and descent 25 the baseline sits 37.5 below y.
        canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    @Override
    protected boolean onPictureTouch(MotionEvent event) {
        float[] p = pictureView.point(event, 0);
        // Clamping keeps the centre inside the picture even when the finger leaves it.
        x = Math.max(0, Math.min(source.getWidth(), p[0]));
        y = Math.max(0, Math.min(source.getHeight(), p[1]));
        return true;
    }
}
