/*
 * Ties the receiver's registration to this service's lifetime: onCreate registers and onDestroy
 * unregisters.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalvanix.weather.forecast.realtime.util.LockScreenManager;

/**
 * Keeps the lock screen armed while it runs (see LockScreenManager); stopping it disarms it.
 */
public class ServiceLockScreen extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        LockScreenManager.getInstance().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it, so onCreate
        // registers again; register ignores a repeat.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LockScreenManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is refused.
        return null;
    }
}
