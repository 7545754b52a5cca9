/*
 * Keeps process-wide static state: the running Application, one shared Volley queue and a
 * visibility flag. getServiceUrl and getRequestQueue both read instance, so they only work after
 * onCreate has run.
 */
package com.dalvanix.weather.forecast.realtime.network;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tempoegyptl.zakpro.R;

/**
 * The application: it holds the request queue and knows whether an activity of the app is in
 * front.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private static RequestQueue requestQueue;
    /**
     * The Application the current queue was built with, compared by identity to detect that
     * instance has changed.
     */
    private static Application queueOwner;
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The address of a service path, under the server address set in R.string.server_url.
     */
    public static String getServiceUrl(String path) {
        return instance.getString(R.string.server_url) + path;
    }

    /**
     * One queue for the application; a new application (as each Robolectric test makes) gets a
     * new queue and the old one is stopped.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null || queueOwner != instance) {
            // The old queue is stopped before it is replaced so its worker threads do not keep
            // running.
            if (requestQueue != null)
                requestQueue.stop();
            requestQueue = Volley.newRequestQueue(instance);
            queueOwner = instance;
        }
        return requestQueue;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        // Holds only what the last call to activityResumed or activityPaused set; nothing else
        // changes it.
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
