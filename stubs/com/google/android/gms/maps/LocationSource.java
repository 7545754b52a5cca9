// Stand-in for Google Maps: LocationSource only provides the nested OnLocationChangedListener
// interface the app implements (not the real library; written for this project from its
// callers).
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Lacks the activate and deactivate methods that the Google Maps LocationSource interface
 * declares.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
