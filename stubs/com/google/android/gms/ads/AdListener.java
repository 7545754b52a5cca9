// Stand-in for Google Mobile Ads: AdListener with empty callbacks. The ad stand-ins in this
// package load nothing and report no fill (not the real library; written for this project from
// its callers).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
