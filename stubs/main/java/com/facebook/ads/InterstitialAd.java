/*
 * Stand-in for the Facebook Audience Network SDK's interstitial ad: no ad is fetched; loadAd
 * answers "no fill" (InterstitialAdListener.onError with AdError.NO_FILL) on the main looper
 * after it returns. Only a test's call to setFill(true) makes later loads report onAdLoaded,
 * after which show reports onInterstitialDisplayed, then onInterstitialDismissed.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private static final String TAG = "FBInterstitialAd";

    private static boolean fill = false;

    private final String placementId;
    private InterstitialAdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** For tests only: true makes later loads fill, false (the default) answers no fill. */
    public static void setFill(boolean fill) {
        InterstitialAd.fill = fill;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        Log.d(TAG, "loadAd " + placementId);
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (adListener == null) {
                    return;
                }
                if (filled) {
                    adListener.onAdLoaded(InterstitialAd.this);
                } else {
                    adListener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show: no ad loaded");
            return;
        }
        loaded = false;
        // Both events fire in one posted task with nothing on screen; in the real SDK, dismissal
        // waits for the user to close the ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                    adListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
    }
}
