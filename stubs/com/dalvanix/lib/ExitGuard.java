// Stand-in for the exit-promotion library: ExitGuard shows no promotion, so showOnExit always
// returns false and the app uses its own exit path (not the real library; written for this
// project from its callers).
package com.dalvanix.lib;

import android.app.Activity;

public class ExitGuard {
    private static boolean readyToExit = false;

    /**
     * Would show an exit promotion and return true if it took over the exit. This stand-in
     * loads and shows nothing and returns false.
     */
    public static boolean showOnExit(Activity activity, int style, boolean showPromotion, String tag) {
        return false;
    }

    public static boolean isReadyToExit() {
        return readyToExit;
    }

    public static void setReadyToExit(boolean ready) {
        readyToExit = ready;
    }
}
