/*
 * Keeps one process-wide BroadcastReceiver registered on the application context, so it outlives
 * the component that called register. Screen on/off and the minute tick only reach receivers
 * registered in code, which is why a running service holds the registration. register and
 * unregister are both guarded by isRegistered, so repeated calls are harmless.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.service.LockScreen;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.weather.listener.screen.ScreenListener;
import com.dalvanix.weather.forecast.realtime.weather.listener.time.TimeListener;
import com.dalvanix.weather.forecast.realtime.weather.listener.unlock.UnlockListener;

/**
 * Arms the lock screen: while registered, it hears the screen turn off (and on), the minute tick
 * and the unlock broadcast. A screen turning off brings up the LockScreen when KEY_LOCK_SCREEN is
 * on; each event also reaches the listeners in ForecastMode's registries.
 */
public class LockScreenManager {
    private static LockScreenManager instance;
    private Context registeredContext;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen-off listeners are told before the LockScreen service is started.
                for (ScreenListener listener : ForecastMode.screenRegistry.listeners())
                    listener.onScreenOff();
                if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context))
                    context.startService(new Intent(context, LockScreen.class));
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                for (ScreenListener listener : ForecastMode.screenRegistry.listeners())
                    listener.onScreenOn();
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                for (TimeListener listener : ForecastMode.timeRegistry.listeners())
                    listener.updateTime();
            } else {
                // The filter carries only four actions, so anything reaching this branch is the
                // custom unlock broadcast.
                for (UnlockListener listener : ForecastMode.unlockRegistry.listeners())
                    listener.onUnlocked();
            }
        }
    };

    public static LockScreenManager getInstance() {
        // Created lazily on first use and never released.
        if (instance == null)
            instance = new LockScreenManager();
        return instance;
    }

    public boolean isRegistered(Context context) {
        // Compares by identity with the application context, so any context of the same app
        // matches, such as a service and an activity.
        return registeredContext != null && registeredContext == context.getApplicationContext();
    }

    public void register(Context context) {
        if (isRegistered(context))
            return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.tempoegyptl.zakpro.unlock");
        // Stored before registering so isRegistered answers true for this app from now on.
        registeredContext = context.getApplicationContext();
        registeredContext.registerReceiver(screenReceiver, filter);
    }

    public void unregister(Context context) {
        if (isRegistered(context)) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which the isRegistered check prevents.
            registeredContext.unregisterReceiver(screenReceiver);
            registeredContext = null;
        }
    }
}
