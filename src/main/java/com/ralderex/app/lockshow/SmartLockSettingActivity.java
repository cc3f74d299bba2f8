/*
 * Shows a single checkbox that reads and writes the charging lock setting of MagicPhotoService
 * over its binder. The box stays disabled until onServiceConnected has read KEY_CHARGING_SWITCHER.
 * After that, each toggle calls setChargingSwitcher. A disconnect disables it again, and onDestroy
 * unbinds.
 */
package com.ralderex.app.lockshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.R;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.main.service.MagicPhotoService;

/**
 * Turns the charging lock screen on or off in the bound MagicPhotoService. The switch is usable
 * once the service is connected and has told its current state.
 */
public class SmartLockSettingActivity extends BaseActivity2 {
    private IMagicPhotoService service;
    private CheckBox lockSwitch;

    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // A toggle made while no service is bound is not sent anywhere.
                if (service != null) {
                    service.setChargingSwitcher(isChecked);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IMagicPhotoService.MagicPhotoServiceStub.asInterface(binder);
            try {
                // The listener is detached while the stored state is shown, so showing it does not
                // write the same value back to the service.
                lockSwitch.setOnCheckedChangeListener(null);
                // Only a stored 1 means on; 0, the default for a missing key, and any other value
                // mean off.
                lockSwitch.setChecked(service.getIntShared(MagicPhotoService.KEY_CHARGING_SWITCHER, 0) == 1);
                lockSwitch.setOnCheckedChangeListener(switchListener);
                // The box is enabled only after the state has loaded, so the user cannot toggle a
                // value that was never read.
                lockSwitch.setEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // The box is disabled again so toggles made while unbound are not silently lost.
            lockSwitch.setEnabled(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_smart_lock);
        lockSwitch = new CheckBox(this);
        lockSwitch.setText(R.string.label_smart_lock_switch);
        lockSwitch.setEnabled(false);
        setContentView(lockSwitch);
        bindService(new Intent(this, MagicPhotoService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
