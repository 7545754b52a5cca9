// Stand-in for Google Play services: ConnectionResult holds an error code; the location
// stand-in always connects with SUCCESS (not the real library; written for this project from its
// callers).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
