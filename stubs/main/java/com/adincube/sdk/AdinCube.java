/*
 * Stand-in for the AdinCube SDK (interstitial and rewarded video ads): no ad is fetched;
 * Interstitial.init and Rewarded.fetch answer "no fill" through their listener's onError on the
 * main looper after they return. Only a test's call to setFill(true) makes later loads report
 * onAdCached / onAdFetched, after which show reports onAdShown, then onAdHidden.
 */
package com.adincube.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdinCube {
    private static final String TAG = "AdinCube";
    private static final String NO_FILL = "No fill";

    private static boolean fill = false;
    private static String appKey;

    /**
     * For tests only: true makes later loads fill, false (the default) answers no fill and drops
     * any ad already loaded.
     */
    public static void setFill(boolean fill) {
        AdinCube.fill = fill;
        if (!fill) {
            Interstitial.ready = false;
            Rewarded.ready = false;
        }
    }

    public static void setAppKey(String appKey) {
        AdinCube.appKey = appKey;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Interstitial {
        private static AdinCubeInterstitialEventListener listener;
        private static boolean ready = false;

        public static void setEventListener(AdinCubeInterstitialEventListener listener) {
            Interstitial.listener = listener;
        }

        /** Starts loading an interstitial. */
        public static void init(Activity activity) {
            Log.d(TAG, "Interstitial.init " + appKey);
            final boolean filled = fill;
            post(new Runnable() {
                @Override
                public void run() {
                    ready = filled;
                    if (listener == null) {
                        return;
                    }
                    if (filled) {
                        listener.onAdCached();
                    } else {
                        listener.onError(NO_FILL);
                    }
                }
            });
        }

        public static boolean isReady(Activity activity) {
            return ready;
        }

        public static void show(Activity activity) {
            if (!ready) {
                Log.w(TAG, "Interstitial.show: no ad loaded");
                return;
            }
            ready = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdShown();
                        listener.onAdHidden();
                    }
                }
            });
        }
    }

    public static class Rewarded {
        private static AdinCubeRewardedEventListener listener;
        private static boolean ready = false;

        public static void setEventListener(AdinCubeRewardedEventListener listener) {
            Rewarded.listener = listener;
        }

        public static void fetch(Activity activity) {
            Log.d(TAG, "Rewarded.fetch " + appKey);
            final boolean filled = fill;
            post(new Runnable() {
                @Override
                public void run() {
                    ready = filled;
                    if (listener == null) {
                        return;
                    }
                    if (filled) {
                        listener.onAdFetched();
                    } else {
                        listener.onError(NO_FILL);
                    }
                }
            });
        }

        public static boolean isReady(Activity activity) {
            return ready;
        }

        public static void show(Activity activity) {
            if (!ready) {
                Log.w(TAG, "Rewarded.show: no ad loaded");
                return;
            }
            ready = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdShown();
                        listener.onAdHidden();
                    }
                }
            });
        }
    }
}
