/*
 * Besides the three forecast modes, holds process-wide static state that every screen reads and
 * writes: ad views and ad flags, setting-change notifiers and listener registries. Registries keep
 * their listeners in a copy-on-write list, so a task may register or unregister while a
 * notification runs, and that notification still works from the list as it was when it began.
 * Listeners stay registered until they are removed, so each one stays reachable from this static
 * state until then.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import com.dalvanix.weather.forecast.realtime.weather.listener.screen.ScreenListener;
import com.dalvanix.weather.forecast.realtime.weather.listener.time.TimeListener;
import com.dalvanix.weather.forecast.realtime.weather.listener.unlock.UnlockListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which forecast a list shows (WeatherDetailsAdapter takes DAILY or HOURLY), and the state the
 * screens share: the ads, the notifiers of setting changes and the minute tick, and the lock
 * screen's listeners.
 */
public enum ForecastMode {
    DAILY, HOURLY, CURRENT;

    /**
     * Detail lists created since the last reset.
     */
    public static int viewCreateCount;
    public static boolean isLockScreen;
    public static String supportEmail = "support@example.com";

    public static AdView bannerAd;
    public static AdView bottomBannerAd;
    public static AdView bannerAdView;
    public static AdView exitAd;
    public static InterstitialAd giftInterstitial;
    public static NativeExpressAdView nativeHomeAd;
    public static boolean showAdsTwo;
    public static boolean showNativeHome;
    public static boolean exitPromo;

    public static final Notifier temperatureUnitChange = new Notifier();
    public static final Notifier distanceUnitChange = new Notifier();
    public static final Notifier timeFormatChange = new Notifier();
    public static final Notifier timeTickListener = new Notifier();

    public static final Registry<ScreenListener> screenRegistry = new Registry<>();
    public static final Registry<TimeListener> timeRegistry = new Registry<>();
    public static final Registry<UnlockListener> unlockRegistry = new Registry<>();

    /**
     * Although it is called on a constant, it clears the one static count that all three modes
     * share.
     */
    public void reset() {
        viewCreateCount = 0;
    }

    public static class Registry<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            // Duplicates are detected with equals, so registering the same listener twice still
            // runs it only once per notification.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }

        public void unregister(T listener) {
            // Removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }

        public List<T> listeners() {
            // Returns the live list, not a copy, so clearing it, as the tests do, drops every
            // registration.
            return listeners;
        }
    }

    /**
     * Runs every registered task when its setting changes.
     */
    public static class Notifier extends Registry<Runnable> {
        public void notifyChanged() {
            // Runs the tasks on the caller's thread in registration order; an exception thrown by
            // one task stops the tasks after it.
            for (Runnable listener : listeners())
                listener.run();
        }
    }
}
