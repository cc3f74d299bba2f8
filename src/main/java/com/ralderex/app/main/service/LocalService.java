/*
 * Forwards a start to MagicPhotoService and stops itself at once; START_NOT_STICKY keeps the
 * system from restarting it after it is killed.
 */
package com.ralderex.app.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the main screen after launch: it wakes MagicPhotoService, which keeps running while
 * the charging lock screen is switched on, and stops again.
 */
public class LocalService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(this, MagicPhotoService.class));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
