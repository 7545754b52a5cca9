// Stand-in for Google Play services: GoogleApiAvailability reports the service as available,
// because the location stand-in answers from Android's own LocationManager (not the real
// library; written for this project from its callers).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, while the real check inspects the installed Play services.
        return ConnectionResult.SUCCESS;
    }
}
