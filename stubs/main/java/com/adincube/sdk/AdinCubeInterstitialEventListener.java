/*
 * Stand-in for the AdinCube SDK's interstitial listener: the events the AdinCube.Interstitial
 * stand-in reports.
 */
package com.adincube.sdk;

public interface AdinCubeInterstitialEventListener {
    void onAdCached();

    void onAdShown();

    void onAdClicked();

    void onAdHidden();

    void onError(String error);
}
