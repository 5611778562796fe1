/*
 * Tests what the settings screen's changes reach: the engine's config read back through ActAPI,
 * the stubbed engine's flags and region, the shared preferences and started intents. Setup
 * registers, waits for the engine proxy and three loaded regions, opens settings and keeps its
 * fragment. check ticks a checkbox and drains the main looper so listener work is done. Further
 * tests cover the region answer parser, the summary preference and the browser's cache listener
 * after garbage collection.
 */
package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.ActRegionsInfo;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.extras.EditTextPreferenceWithSummary;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MultiBrowserActivity activity;
    private SettingsPreferenceListFragment settings;

    @Before
    public void start() throws Exception {
        ControllerStandIn.start();
        ActAPI.setRegistered();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        AndroidRun.until(() -> ShadowActAPI.isProxyRunning() && activity.findViewById(R.id.settingsButton).isShown(), 3000);
        // All three regions must be loaded before settings opens, so the region list is built with
        // every entry.
        AndroidRun.until(() -> ActRegionsInfo.getInstance().getOrderedRegionNames().size() == 3, 3000);
        activity.findViewById(R.id.settingsButton).performClick();
        // A full second of looper time lets the click's fragment transaction complete before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings = (SettingsPreferenceListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout);
    }

    /**
     * Reads into a fresh ActConfig on each call, so assertions see the engine's current settings,
     * not an earlier snapshot.
     */
    private static ActConfig engine() {
        ActConfig config = new ActConfig();
        ActAPI.getActConfig(config);
        return config;
    }

    private void check(String key) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
        // Runs queued main-thread work so what the change listener posts is done before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenListsRegionsAndPushesChangesToTheEngine() {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        assertTrue(list.getCount() > 15);
        assertEquals("Version 1.0", settings.findPreference("pref_key_version").getTitle());
        ListPreference region = (ListPreference) settings.findPreference("pref_internet_access_region");
        assertArrayEquals(new CharSequence[] {"Closest", "US East", "Europe"}, region.getEntries());

        // The region's value is its accelerator host, and the engine receives that host as soon as
        // the value is set.
        region.setValue("accel.eu.d.dft-cdn42.net");
        assertEquals("accel.eu.d.dft-cdn42.net", ShadowActAPI.getRegion());
        ((ListPreference) settings.findPreference("pref_object_cache_policy")).setValue("2");
        // The list value is stored as the string "2" but reaches the engine as the integer 2.
        assertEquals(2, engine().cachePolicy);
        ((ListPreference) settings.findPreference("pref_image_reduce_policy")).setValue("3");
        ((ListPreference) settings.findPreference("pref_encrypt_policy")).setValue("1");
        assertEquals(3, engine().imageReducePolicy);
        assertEquals(1, engine().encryptPolicy);
        assertEquals("2", DashNetApplication.prefs().getString("pref_object_cache_policy", null));
    }

    @Test
    public void oneShotActionsRunOnceAndResetTheirCheckbox() {
        check("pref_key_clear_codec");
        check("pref_key_clear_cache");
        assertEquals(1, ShadowActAPI.getFlag("clearCodec"));
        assertEquals(1, ShadowActAPI.getFlag("clearCache"));
        // The default true means false can only come from the listener writing the box back to
        // unchecked.
        assertFalse(DashNetApplication.prefs().getBoolean("pref_key_clear_codec", true));
        assertFalse(DashNetApplication.prefs().getBoolean("pref_key_clear_cache", true));

        check("pref_key_support_email");
        assertFalse(DashNetApplication.prefs().getBoolean("pref_key_support_email", true));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app-support.example", mail.getDataString());
        assertNull(mail.getType());
        // The mail body is the full text of the engine config, compared with a fresh read.
        assertEquals(engine().toString(), mail.getStringExtra(Intent.EXTRA_TEXT));

        // Re-register switches back to the purchase screen and loads its register anchor.
        check("pref_key_reregister");
        assertFalse(DashNetApplication.prefs().getBoolean("pref_key_reregister", true));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout) instanceof PurchaseWebViewFragment);
        WebView page = (WebView) activity.purchaseWebViewFragment.getView().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:18080/purchase#register", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void sslAccelerationWithoutTheCaCertIsNotPushed() {
        check("pref_key_ssl_accelerate");
        // The application records the choice while the engine config stays off, as no CA
        // certificate is set up here.
        assertFalse(engine().sslAcceleration);
        assertTrue(DashNetApplication.isSSLAccelerationEnabled());
    }

    @Test
    public void textPreferenceWithoutSummaryShowsItsText() {
        EditTextPreferenceWithSummary pref = new EditTextPreferenceWithSummary(activity);
        pref.setText("abc");
        pref.getView(null, new FrameLayout(activity));
        assertEquals("abc", pref.getSummary().toString());
    }

    @Test
    public void regionAnswersWithoutRegionsOrAcceleratorsAreHandled() throws Exception {
        ActRegionsInfo regions = ActRegionsInfo.getInstance();
        // A null answer is ignored and keeps the three regions from setup.
        regions.handle(null);
        assertEquals(3, regions.getOrderedRegionNames().size());
        // A region without an accelerator is dropped, leaving only A.
        regions.handle(new JSONObject("{\"regions\":[{\"name\":\"A\",\"accelerator\":\"a.example\"},{\"name\":\"B\"}]}"));
        assertEquals(1, regions.getOrderedRegionNames().size());
        assertEquals("a.example", regions.getAllRegionAccels().get("A"));
        // An answer without a regions array clears the list, unlike null.
        regions.handle(new JSONObject("{\"status\":\"error\"}"));
        assertTrue(regions.getOrderedRegionNames().isEmpty());
    }

    // The browser's clear-cache listener still clears the page cache after a garbage collection.
    @Test
    public void clearCacheReachesTheWebViewAfterGarbageCollection() {
        // The settings screen resets the checkbox in its own listener; only the browser's listens here.
        DashNetApplication.prefs().unregisterOnSharedPreferenceChangeListener(settings);
        // Forces collection until a weakly held object is gone, proving a collection ran;
        // SharedPreferences holds change listeners only weakly, so the browser's listener survives
        // only if held elsewhere.
        for (java.lang.ref.WeakReference<Object> gone = new java.lang.ref.WeakReference<>(new Object()); gone.get() != null; ) {
            System.gc();
        }
        DashNetApplication.prefs().edit().putBoolean("pref_key_clear_cache", true).commit();
        // viewInFocus is the browser's WebView, whose shadow records clearCache calls.
        assertTrue(shadowOf(activity.viewInFocus).wasClearCacheCalled());
    }
}
