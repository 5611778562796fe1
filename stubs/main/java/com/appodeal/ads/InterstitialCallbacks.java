/*
 * Stand-in for the Appodeal SDK's interstitial callbacks: the events the Appodeal stand-in
 * reports for its interstitial type (it never reports onInterstitialClicked).
 */
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
