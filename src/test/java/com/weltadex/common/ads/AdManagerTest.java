/*
 * Tests how AdManager picks ad vendors: a primary vendor is asked first and fallbacks follow. The
 * order comes from the app config and from the disabled_ad_networks preference. The tests also
 * cover the fill rate, recording an ad view, and reuse of the manager when the main activity is
 * recreated. startApp and adPrefs are shared helpers that the other ad and usage tests call to
 * reach the same starting point. Which vendor SDK was asked for an ad is read from the log, where
 * each load writes a message starting with "load" under its class name as tag.
 */
package com.weltadex.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.adincube.sdk.AdinCube;
import com.weltadex.AndroidRun;
import com.weltadex.common.AppConfig;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** Starts the browser with the controller stand-in's app config, or with a cached config and no controller. */
    public static MultiBrowserActivity startApp(String cachedConfig) throws Exception {
        // A null config means ControllerStandIn serves the app config. Otherwise the JSON is
        // written to AppConfig's preferences, and the app starts from it without a controller.
        if (cachedConfig == null) {
            ControllerStandIn.start();
        } else {
            RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREFS_NAME, 0).edit()
                    .putString(AppConfig.GLOBAL_APP_CONFIG_KEY, cachedConfig).commit();
        }
        MultiBrowserActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // Waits up to 8000 ms for the config to be parsed (reward_limit_type present) and for the
        // purchase web view to exist. The result is not checked, so a slow start shows up as a
        // later failure.
        AndroidRun.until(() -> AppConfig.getString("reward_limit_type") != null && activity.purchaseWebViewFragment != null, 8000);
        return activity;
    }

    public static SharedPreferences adPrefs() {
        // This is the same private preferences file AdManager writes, named by
        // AdManager.PREFS_NAME.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AdManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static List<String> sdkLoads() {
        // Keeps the tag of each log line whose message starts with "load", in log order, which
        // shows which SDKs were asked and in what sequence.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("load")).map(l -> l.tag).collect(Collectors.toList());
    }

    @Test
    public void showsPrimaryVendorsAdAndRecordsTheView() throws Exception {
        AdinCube.setFill(true);
        AdManager ads = AdManager.init(startApp(null));
        List<String> events = new ArrayList<>();
        ads.onAdOpened(() -> events.add("opened"));
        ads.onAdClosed(() -> events.add("closed"));
        // false means show without waiting; with fill the call returns true, and the ad opens and
        // closes once the looper runs.
        assertTrue(ads.showInterstitialAd(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened", "closed"), events);
        assertEquals(AdManager.AdType.INTERSTITIAL, AdManager.getLastAdType());
        // Showing uses up the interstitial, while the rewarded ad loaded alongside it stays ready.
        assertFalse(ads.isAdReady(AdManager.AdType.INTERSTITIAL));
        assertTrue(ads.isAdReady(AdManager.AdType.REWARDED));

        ads.setAdViewedNow();
        assertEquals(System.currentTimeMillis() / 1000, adPrefs().getLong(AdManager.TS_LAST_AD_VIEW, 0), 2);
        // A default of -5 makes a missing entry fail the comparison rather than match a usage
        // count.
        assertEquals(AdManager.getUsageBytes(), adPrefs().getLong(AdManager.LAST_AD_VIEW_BYTES, -5));
    }

    @Test
    public void fallsBackToTheOtherVendorsAndCountsTheFillRate() throws Exception {
        AdManager ads = AdManager.init(startApp(null));
        // The fill rate before any unfilled attempt, kept for comparison.
        double fillRate = ads.getFillRate();
        ShadowLog.clear();
        ads.loadAd(AdManager.AdType.INTERSTITIAL);
        shadowOf(Looper.getMainLooper()).idle();
        // With no vendor filling, all three are asked in turn, primary first, and the misses lower
        // the fill rate.
        assertEquals(List.of("InterstitialAd", "FBInterstitialAd", "MoPubInterstitial"), sdkLoads());
        assertTrue(ads.getFillRate() < fillRate);
        // Nothing has loaded, so showing without waiting returns false.
        assertFalse(ads.showInterstitialAd(false));

        // No ad on hand: the primary is asked, then after 5 s the fallback, whose ad is shown when it loads.
        List<String> events = new ArrayList<>();
        ads.onAdOpened(() -> events.add("opened"));
        com.google.android.gms.ads.InterstitialAd.setFill(true);
        ShadowLog.clear();
        // true asks the manager to wait for an ad; the call still returns false because none is
        // ready now.
        assertFalse(ads.showInterstitialAd(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of(), events);
        // Nothing has opened after 4 seconds. After 6 seconds the log holds a single load, and the
        // filled ad has opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("InterstitialAd"), sdkLoads());
        assertEquals(List.of("opened"), events);
        // The filled load lifts the fill rate above zero.
        assertTrue(ads.getFillRate() > 0);
    }

    @Test
    public void overrideAndDisabledNetworksChooseTheVendors() throws Exception {
        // A comma-separated list with a leading comma that marks FB as disabled.
        adPrefs().edit().putString("disabled_ad_networks", ",FB").commit();
        // admob is named primary, but the override flag of 1 puts mopub first. The configured
        // fallback, FB, is disabled.
        AdManager ads = AdManager.init(startApp("{\"reward_limit_type\":\"reward_no_limit\",\"primary_ad_vendor\":\"admob\","
                + "\"enable_primary_vendor_override\":1,\"override_primary_vendor\":\"mopub\",\"fallback_ad_vendor\":\"FB\"}"));
        com.facebook.ads.InterstitialAd.setFill(true);
        com.mopub.mobileads.MoPubInterstitial.setFill(true);
        ShadowLog.clear();
        ads.loadAd(AdManager.AdType.INTERSTITIAL);
        shadowOf(Looper.getMainLooper()).idle();
        // mopub overrides admob as primary; FB is disabled so admob, the default fallback, takes its place.
        assertEquals(List.of("MoPubInterstitial", "InterstitialAd"), sdkLoads());
        // MoPubInterstitial has fill, so the first vendor's ad is shown and the interstitial is
        // then no longer ready.
        assertTrue(ads.showInterstitialAd(false));
        assertFalse(ads.isAdReady(AdManager.AdType.INTERSTITIAL));
    }

    @Test
    public void aRecreatedMainActivityTakesThePlaceOfTheOldOne() throws Exception {
        AdManager ads = AdManager.init(startApp(null));
        MultiBrowserActivity recreated = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // init returns the existing manager rather than a new one, but it takes the newest main
        // activity as its own.
        assertSame(ads, AdManager.init(recreated));
        assertSame(recreated, AdManager.getMainActivity());
    }
}
