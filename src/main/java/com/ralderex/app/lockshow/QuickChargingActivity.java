/*
 * A full-screen charging page that can appear above the keyguard. It binds MagicPhotoService for
 * as long as it lives and exposes the binder in chargingService. Its ViewPager holds an empty page
 * followed by ChargingLockFragment, and selecting the empty page closes the activity.
 */
package com.ralderex.app.lockshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.ralderex.app.IMagicPhotoService;
import com.ralderex.app.R;
import com.ralderex.app.main.service.MagicPhotoService;

import java.util.ArrayList;
import java.util.List;

/**
 * The charging page shown over the lock screen. Swiping to the empty first page unlocks (closes
 * it). chargingService is the bound MagicPhotoService, null until connected.
 */
public class QuickChargingActivity extends FragmentActivity {
    /**
     * This is null before connection, after a disconnect and after onDestroy, so readers must
     * check it.
     */
    public IMagicPhotoService chargingService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chargingService = IMagicPhotoService.MagicPhotoServiceStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chargingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // These flags let the page show above the lock screen and dismiss a keyguard that has no
        // security.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_quick_charging);
        bindService(new Intent(this, MagicPhotoService.class), connection, Context.BIND_AUTO_CREATE);

        List<Fragment> pages = new ArrayList<>();
        // This blank page sits left of the charging page, and reaching it is the unlock gesture.
        pages.add(new Fragment());
        pages.add(new ChargingLockFragment());
        ViewPager pager = (ViewPager) findViewById(R.id.qc_pager);
        pager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), pages, this));
        // The pager opens on the charging page without animation, so page 0 is reached only by the
        // user's swipe.
        pager.setCurrentItem(1, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This pairs with the bind in onCreate. chargingService is cleared by hand because
        // onServiceDisconnected is not called on a normal unbind.
        unbindService(connection);
        chargingService = null;
        super.onDestroy();
    }
}
