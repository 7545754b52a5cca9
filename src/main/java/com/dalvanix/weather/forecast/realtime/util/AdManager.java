/*
 * Creates and places mobile ads. It has banner and interstitial factories that start loading
 * immediately, plus helpers that move an already created ad view into a container. Every load uses
 * the single shared request. Created banners start hidden, and the show helpers change only the
 * container's visibility.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.tempoegyptl.zakpro.R;

public class AdManager {
    /**
     * Built once and reused for every load, with no targeting options set.
     */
    public static final AdRequest adRequest = new AdRequest.Builder()
            .build();

    public static void showNativeAd(ViewGroup container, NativeExpressAdView adView) {
        // Any exception while moving the view is swallowed, so a failure leaves no ad shown and
        // reports no error.
        try {
            if (adView != null) {
                // A view can have only one parent, so it is detached first. This clears every
                // child of the old parent, not just the ad.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                container.addView(adView);
            }
        } catch (Exception e) {
        }

    }

    public static AdView createExitBanner(Context context, AdListener listener) {
        // The exit banner is built with the application context, so the view does not hold the
        // calling screen's context.
        return createBanner(context.getApplicationContext(), context.getString(R.string.medium_banner_exit_app), listener);
    }

    public static AdView createBanner(Context ctx, String id, AdListener listener) {
        AdView adView = new AdView(ctx);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(id);

        // Loading starts before the listener is attached. A null listener is allowed and only
        // skips the attachment.
        adView.loadAd(AdManager.adRequest);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        // The view starts GONE. showBanner makes only the container visible, so the view itself
        // has to be made visible elsewhere.
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static void showBanner(ViewGroup container, AdView adView) {
        try {
            if (adView != null) {
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                container.addView(adView);
            }
        } catch (Exception e) {
        }
    }

    public static AdView createStandardBanner(Context context, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        adView.setAdListener(listener);
        adView.loadAd(AdManager.adRequest);
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static com.google.android.gms.ads.InterstitialAd createInterstitial(Context context) {
        com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(context);
        interstitial.setAdUnitId(context.getResources().getString(R.string.interstitial_gift));
        // Loading starts at creation, which gives the ad time to load before a caller displays it.
        interstitial.loadAd(AdManager.adRequest);
        return interstitial;
    }
}
