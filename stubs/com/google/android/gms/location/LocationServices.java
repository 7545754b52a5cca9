// Stand-in for Google Play services location: LocationServices gives the API token for
// GoogleApiClient.Builder.addApi and the FusedLocationProviderApi stand-in, which answers from
// Android's LocationManager (not the real library; written for this project from its callers).
package com.google.android.gms.location;

public class LocationServices {
    /**
     * A plain Object here, where Play services gives a typed Api instance.
     */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
