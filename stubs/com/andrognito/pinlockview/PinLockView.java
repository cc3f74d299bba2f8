// Stand-in for PinLockView: a 0-9 digit pad with a delete key that builds a 4-digit PIN.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PinLockView extends LinearLayout {
    /**
     * Fixed at 4 here; the library's view reads its length from the pinLength attribute, 4 by
     * default, and can change it with setPinLength.
     */
    private static final int PIN_LENGTH = 4;
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "<"};

    private final StringBuilder pin = new StringBuilder();
    private PinLockListener listener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            row.addView(createKey(context, KEYS[i]), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private View createKey(Context context, final String key) {
        View view;
        if ("<".equals(key)) {
            ImageView image = new ImageView(context);
            image.setImageResource(android.R.drawable.ic_input_delete);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isEnabled() && pin.length() > 0) {
                        pin.setLength(0);
                        notifyChanged();
                    }
                    return true;
                }
            });
            view = image;
        } else {
            TextView text = new TextView(context);
            text.setText(key);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            view = text;
            if (key.isEmpty()) {
                return view;
            }
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled()) {
                    press(key);
                }
            }
        });
        return view;
    }

    private void press(String key) {
        if ("<".equals(key)) {
            if (pin.length() == 0) {
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
            notifyChanged();
        } else if (pin.length() < PIN_LENGTH) {
            pin.append(key);
            notifyChanged();
            if (pin.length() == PIN_LENGTH && listener != null) {
                listener.onComplete(pin.toString());
            }
        }
    }

    private void notifyChanged() {
        if (listener == null) {
            return;
        }
        if (pin.length() == 0) {
            listener.onEmpty();
        } else {
            listener.onPinChange(pin.length(), pin.toString());
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void resetPinLockView() {
        pin.setLength(0);
    }
}
