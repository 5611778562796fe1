/*
 * Robolectric tests of AppConfig against a local controller. The first checks that launching the
 * main activity fetches config for this device's codec id and caches it in preferences. The second
 * seeds a cache and a refresh time, then checks when refreshAppConfig fetches again.
 */
package com.weltadex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private static final String APP_CONFIG = "/api/device/app_config";

    @Test
    public void startFetchesConfigForThisDeviceAndCachesIt() throws Exception {
        ControllerStandIn controller = ControllerStandIn.start();
        Robolectric.buildActivity(DashNetMainActivity.class).setup();
        // The controller's config sets ad_interval to 120, so this waits until the fetched config
        // is loaded.
        assertTrue(AndroidRun.until(() -> AppConfig.getInt("ad_interval") == 120, 8000));

        assertTrue(controller.received(APP_CONFIG).get(0).query.startsWith("uuid=" + DashProxyService.getCodecId()));
        assertArrayEquals(new int[]{15, 30, 60}, AppConfig.getIntArray("reward_minutes_cycle"));
        assertEquals("adincube", AppConfig.getString("primary_ad_vendor"));
        String cached = prefs().getString(AppConfig.GLOBAL_APP_CONFIG_KEY, "{}");
        assertEquals(3600, new JSONObject(cached).getInt("config_refresh_interval"));
    }

    @Test
    public void cacheServesWhileControllerIsDownAndRefreshWaitsForTheInterval() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // The refresh time is 3,500 s ago, within the cached 3,600 s interval.
        prefs().edit().putString(AppConfig.GLOBAL_APP_CONFIG_KEY,
                        "{\"config_refresh_interval\":3600,\"ad_interval\":5,\"reward_minutes_cycle\":[15,\"x\"]}")
                .putLong(AppConfig.LAST_CONFIG_REFRESH_TIMESTAMP, now - 3500).commit();
        Context app = RuntimeEnvironment.getApplication();
        AppConfig.init(app, "uuid-1");
        AndroidRun.forMillis(300);
        assertEquals(5, AppConfig.getInt("ad_interval"));
        // The array holds a non-number, so getIntArray yields null.
        assertNull(AppConfig.getIntArray("reward_minutes_cycle"));

        ControllerStandIn controller = ControllerStandIn.start();
        // Still within the interval; the single request asserted below shows this call did not
        // fetch.
        AppConfig.refreshAppConfig(app);
        prefs().edit().putLong(AppConfig.LAST_CONFIG_REFRESH_TIMESTAMP, now - 3601).commit();
        // 3,601 s ago is past the interval, so this call fetches.
        AppConfig.refreshAppConfig(app);
        assertTrue(AndroidRun.until(() -> AppConfig.getInt("ad_interval") == 120, 5000));
        // Right after a fetch, so this call is skipped.
        AppConfig.refreshAppConfig(app);
        AndroidRun.forMillis(400);
        assertEquals(1, controller.received(APP_CONFIG).size());
        long stamp = prefs().getLong(AppConfig.LAST_CONFIG_REFRESH_TIMESTAMP, 0);
        // The fetch stored a new refresh time in seconds.
        assertTrue(stamp >= now && stamp < now + 600);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREFS_NAME, 0);
    }
}
