// Stand-in for PinLockView's listener: told of each PIN change, a completed PIN and an emptied PIN.
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
