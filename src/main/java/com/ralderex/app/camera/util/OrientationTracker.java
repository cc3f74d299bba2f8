package com.ralderex.app.camera.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * A simple orientation tracker handling orientation changes. It offers the orientation and normal
 * orientation, meaning only 4 values possible [0,90,180,270]. To save the current orientation call
 * function "rememberOrientation".
 */
public class OrientationTracker extends OrientationEventListener {
    private int currentOrientation;
    private int rememberedOrientation;

    public OrientationTracker(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Snaps degrees to the nearest quarter turn. Upper bounds are inclusive: 45 -> 0, 46 -> 90,
     * 316 -> 0. Every int falls in one of the four ranges, so the else branch is never reached.
     */
    private int toNormalOrientation(int orientation) {
        if (orientation > 315 || orientation <= 45) {
            return 0;
        } else if (orientation > 45 && orientation <= 135) {
            return 90;
        } else if (orientation > 135 && orientation <= 225) {
            return 180;
        } else if (orientation > 225 && orientation <= 315) {
            return 270;
        } else {
            // Should never happen.. watch out for anomalies if it does!
            throw new RuntimeException("The physics as we know them are no more. "
                    + "Watch out for anomalies.");
        }
    }

    /**
     * Copies the current value into the remembered one before returning it, so the result is
     * always the latest normalized orientation.
     */
    public int getRememberedNormalOrientation() {
        rememberOrientation();
        return rememberedOrientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown readings, such as a device lying flat, are ignored so the last known value is
        // kept. The value is 0 until the first reading.
        if (orientation != ORIENTATION_UNKNOWN) {
            currentOrientation = toNormalOrientation(orientation);
        }
    }

    /**
     * Saves the current orientation.
     */
    public void rememberOrientation() {
        rememberedOrientation = currentOrientation;
    }
}
