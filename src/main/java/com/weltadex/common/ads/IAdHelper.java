/*
 * Callbacks the main activity must provide: ad unit IDs per network, setup of the ad screens,
 * progress hiding and purchase handling.
 */
package com.weltadex.common.ads;

import android.app.Activity;

public interface IAdHelper {
    String getAdMobAdUnitId();
    String getMoPubAdUnitId();
    String getAdinCubeAdUnitId();
    String getAppodealAdUnitId();
    String getFacebookAdUnitId();
    void setAdView(Activity ctx);
    void setDefaultAdView(Activity ctx);
    void hideProgress(Activity ctx);
    String getDefaultAdAppStoreURI();
    void handlePurchase();
    void showOptionToBuy(Activity ctx);
}
