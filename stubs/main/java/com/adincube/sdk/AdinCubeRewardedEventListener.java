/*
 * Stand-in for the AdinCube SDK's rewarded video listener: the events the AdinCube.Rewarded
 * stand-in reports (it never reports onAdClicked or onAdCompleted).
 */
package com.adincube.sdk;

public interface AdinCubeRewardedEventListener {
    void onAdFetched();

    void onAdShown();

    void onAdClicked();

    void onAdCompleted();

    void onAdHidden();

    void onError(String error);
}
