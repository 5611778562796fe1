/*
 * Part of the stand-ins for the acceleration engine, the tun device, the controller and the ad
 * networks: Robolectric calls the @Resetter methods only of shadows that a ShadowProvider names,
 * so this provider (listed in META-INF/services/org.robolectric.internal.ShadowProvider) resets
 * ShadowActAPI (which stops the engine's proxy, freeing its ports), ShadowActVpnService and
 * ShadowVpnServiceBuilder after each test, stops ControllerStandIn, and leaves the ad networks
 * without fill again. The shadows themselves are listed in robolectric.properties.
 */
package com.weltadex.stubs;

import com.adincube.sdk.AdinCube;
import com.mopub.mobileads.MoPubInterstitial;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;
import com.weltadex.stubs.engine.ShadowActVpnService;
import com.weltadex.stubs.tun.ShadowVpnServiceBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandInResets implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        if (tracker.isClassLoaded("com.weltadex.stubs.engine.ShadowActAPI")) {
            ShadowActAPI.reset();
        }
        if (tracker.isClassLoaded("com.weltadex.stubs.engine.ShadowActVpnService")) {
            ShadowActVpnService.reset();
        }
        if (tracker.isClassLoaded("com.weltadex.stubs.tun.ShadowVpnServiceBuilder")) {
            ShadowVpnServiceBuilder.reset();
        }
        if (tracker.isClassLoaded("com.weltadex.stubs.controller.ControllerStandIn")) {
            ControllerStandIn.stop();
        }
        AdinCube.setFill(false);
        com.google.android.gms.ads.InterstitialAd.setFill(false);
        com.facebook.ads.InterstitialAd.setFill(false);
        MoPubInterstitial.setFill(false);
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
