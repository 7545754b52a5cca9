// Stand-in for Google Mobile Ads: InterstitialAd loads nothing, reports no fill, is never
// loaded and shows nothing (not the real library; written for this project from its callers).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final AdView ad;

    public InterstitialAd(Context context) {
        ad = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
        ad.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener) {
        ad.setAdListener(listener);
    }

    /**
     * Loads nothing and reports no fill, as AdView does.
     */
    public void loadAd(AdRequest request) {
        ad.loadAd(request);
    }

    /** Never true: nothing is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Does nothing: there is never an ad to show. */
    public void show() {
    }
}
