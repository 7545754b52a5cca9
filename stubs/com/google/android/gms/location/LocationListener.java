// Stand-in for Google Play services location: the listener the FusedLocationProviderApi
// stand-in calls with each fix (not the real library; written for this project from its
// callers).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
