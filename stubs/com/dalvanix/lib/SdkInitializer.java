// Stand-in for the ad SDK start: SdkInitializer starts nothing and only records that it ran
// (not the real library; written for this project from its callers).
package com.dalvanix.lib;

import android.content.Context;

public class SdkInitializer {
    private static boolean initialized = false;

    public static void init(Context context) {
        initialized = true;
    }
}
