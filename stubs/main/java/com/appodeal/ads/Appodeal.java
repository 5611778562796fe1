/*
 * Stand-in for the Appodeal SDK (interstitial and skippable video ads): no ad is fetched;
 * initialize answers "no fill" for each ad type it names (onInterstitialFailedToLoad,
 * onSkippableVideoFailedToLoad) on the main looper after it returns. Only a test's call to
 * setFill(true) makes later initialize calls report the types loaded, after which show reports
 * shown, then closed, for one loaded type (interstitial first).
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Appodeal {
    private static final String TAG = "Appodeal";

    /** Ad type bits, as the callers pass them: 1 interstitial, 2 skippable video, 3 both. */
    public static final int INTERSTITIAL = 1;
    public static final int SKIPPABLE_VIDEO = 2;

    private static boolean fill = false;
    private static int loadedTypes = 0;
    private static InterstitialCallbacks interstitialCallbacks;
    private static SkippableVideoCallbacks skippableVideoCallbacks;

    /**
     * For tests only: true makes later loads fill, false (the default) answers no fill and drops
     * any ad already loaded.
     */
    public static void setFill(boolean fill) {
        Appodeal.fill = fill;
        if (!fill) {
            loadedTypes = 0;
        }
    }

    /**
     * Only logs; the real SDK stops using the named ad network here.
     */
    public static void disableNetwork(Context context, String network) {
        Log.d(TAG, "disableNetwork " + network);
    }

    public static void confirm(int adTypes) {
        Log.d(TAG, "confirm " + adTypes);
    }

    public static void initialize(Activity activity, String appKey, final int adTypes) {
        Log.d(TAG, "initialize " + appKey + " types " + adTypes);
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((adTypes & INTERSTITIAL) != 0) {
                    if (filled) {
                        loadedTypes |= INTERSTITIAL;
                    }
                    if (interstitialCallbacks != null) {
                        if (filled) {
                            interstitialCallbacks.onInterstitialLoaded(false);
                        } else {
                            interstitialCallbacks.onInterstitialFailedToLoad();
                        }
                    }
                }
                if ((adTypes & SKIPPABLE_VIDEO) != 0) {
                    if (filled) {
                        loadedTypes |= SKIPPABLE_VIDEO;
                    }
                    if (skippableVideoCallbacks != null) {
                        if (filled) {
                            skippableVideoCallbacks.onSkippableVideoLoaded();
                        } else {
                            skippableVideoCallbacks.onSkippableVideoFailedToLoad();
                        }
                    }
                }
            }
        });
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setSkippableVideoCallbacks(SkippableVideoCallbacks callbacks) {
        skippableVideoCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return (loadedTypes & adTypes) != 0;
    }

    public static void show(Activity activity, int adTypes) {
        if ((adTypes & loadedTypes & INTERSTITIAL) != 0) {
            loadedTypes &= ~INTERSTITIAL;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialCallbacks != null) {
                        interstitialCallbacks.onInterstitialShown();
                        interstitialCallbacks.onInterstitialClosed();
                    }
                }
            });
        } else if ((adTypes & loadedTypes & SKIPPABLE_VIDEO) != 0) {
            loadedTypes &= ~SKIPPABLE_VIDEO;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (skippableVideoCallbacks != null) {
                        skippableVideoCallbacks.onSkippableVideoShown();
                        skippableVideoCallbacks.onSkippableVideoClosed(false);
                    }
                }
            });
        } else {
            Log.w(TAG, "show: no ad loaded");
        }
    }
}
