// Stand-in for the ad SDK start: SdkInitializer starts nothing (not the real library; written for
// this project from its callers).
package com.dalvanix.lib;

import android.content.Context;

public class SdkInitializer {
    public static void init(Context context) {
    }
}
