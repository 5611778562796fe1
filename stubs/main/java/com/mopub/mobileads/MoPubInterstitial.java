/*
 * Stand-in for the MoPub SDK's interstitial ad: no ad is fetched; load answers "no fill"
 * (InterstitialAdListener.onInterstitialFailed with MoPubErrorCode.NO_FILL) on the main looper
 * after it returns. Only a test's call to setFill(true) makes later loads report
 * onInterstitialLoaded, after which show reports onInterstitialShown, then
 * onInterstitialDismissed.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {
    private static final String TAG = "MoPubInterstitial";

    private static boolean fill = false;

    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready = false;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);

        void onInterstitialFinished(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** For tests only: true makes later loads fill, false (the default) answers no fill. */
    public static void setFill(boolean fill) {
        MoPubInterstitial.fill = fill;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.d(TAG, "load " + adUnitId);
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            Log.w(TAG, "show: no ad loaded");
            return;
        }
        ready = false;
        // Shown and dismissed fire together with nothing shown; in the real SDK, dismissal waits
        // for the user.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
    }
}
