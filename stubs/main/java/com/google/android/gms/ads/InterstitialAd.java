/*
 * Stand-in for the Google Mobile Ads SDK's (Admob) interstitial ad: no ad is fetched; loadAd
 * answers "no fill" (AdListener.onAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL) on the main
 * looper after it returns. Only a test's call to setFill(true) makes later loads report
 * onAdLoaded, after which show reports onAdOpened, then onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private static boolean fill = false;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /** For tests only: true makes later loads fill, false (the default) answers no fill. */
    public static void setFill(boolean fill) {
        InterstitialAd.fill = fill;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Without setAdUnitId first, this only logs null; the real SDK throws IllegalStateException.
     */
    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd " + adUnitId);
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (adListener == null) {
                    return;
                }
                if (filled) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "show: no ad loaded");
            return;
        }
        loaded = false;
        // Opened and closed fire together, with nothing shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }
}
