// Stand-in for Google Mobile Ads: AdRequest carries nothing; the ad stand-ins load nothing and
// report ERROR_CODE_NO_FILL (not the real library; written for this project from its callers).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
