/*
 * Checks the statistics singleton through actStatsUpdate, the entry point for the engine's
 * counters, by reading the figures it derives for the all-time and trip bases. It also checks the
 * data-plan limit and projection arrays built from preferences and TrafficStats, and the daily
 * history it stores. freshService takes the singleton from getInstance before each test, so every
 * test works on the shared instance. The last test clears the static instance field so the next
 * getInstance builds a new service from what was stored.
 */
package com.weltadex.dash.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.actclient.IActStatsUpdateHandler;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalStatsServiceTest {
    private LocalStatsService stats;

    @Before
    public void freshService() {
        stats = LocalStatsService.getInstance();
    }

    // Saved = to apps - over air, per column; a restarted engine counter is added whole; listeners hear the page figures; trip reset.
    @Test
    public void savingsFromEngineCounts() {
        long[] heard = new long[3];
        // The listener copies its three arguments into an array so the test can compare them after
        // the main looper has run.
        stats.registerStatsListener((percent, saved, bytes) -> {
            heard[0] = percent;
            heard[1] = saved;
            heard[2] = bytes;
        });
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_PROXY, 300, 100, 200, 0);
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, 800, 200, 500, 0);
        // Idled before the array is checked, because the test expects listener delivery to happen
        // on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // 900 saved of a 1500 native total is 60 percent, the first figure heard.
        assertArrayEquals(new long[] {60, 900, 1500}, heard);
        assertEquals(600, stats.optimized(stats.allTimeBase));
        assertEquals(300, stats.savedWWAN(stats.allTimeBase));
        assertTrue(stats.isAvailable());

        // The client counter falls from 800 to 100, which reads as an engine restart, so the 100
        // is added whole rather than as a difference.
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, 100, 0, 0, 0);
        // The restart adds 100 to both figures: 1500 becomes 1600 and 900 becomes 1000.
        assertEquals(1600, stats.nativeTotal(stats.allTimeBase));
        assertEquals(1000, stats.saved(stats.allTimeBase));
        // 1000 of 1600 is 62.5 percent, asserted as 62, so the fraction is dropped.
        assertEquals(62, stats.percent(stats.allTimeBase));

        // Resetting the trip base leaves the all-time base unchanged, as the last assert shows.
        stats.reset(stats.tripBase);
        assertEquals(0, stats.saved(stats.tripBase));
        assertEquals(0, stats.percent(stats.tripBase));
        assertEquals(1000, stats.saved(stats.allTimeBase));
    }

    // The plan limit (MB, or GB with units 1) spans the billing period from the billing day to the same day next month.
    @Test
    public void dataPlanLimitOverBillingPeriod() throws Exception {
        // A limit of 3 with units 1 is read as 3 GB, and a billing day of 1 starts the period on
        // the first of the month.
        DashNetApplication.prefs().edit().putInt("dataplan_limit", 3).putInt("dataplan_units", 1).putInt("dataplan_day", 1).commit();
        Calendar start = Calendar.getInstance();
        // Local midnight on day 1 of the current month, the expected start of the period.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        JSONArray limit = stats.getDataPlanLimitArray();
        // 3 GB is expected as 3,000,000,000 bytes, at both the start and the end of the period.
        assertEquals("[[" + start.getTimeInMillis() + ",3000000000],[" + end.getTimeInMillis() + ",3000000000]]", limit.toString());
    }

    // Mobile use of the period so far, projected to its end at the same rate; 4 GB over a month overflows a long product.
    @Test
    public void dataPlanProjectionOfLargeUse() throws Exception {
        DashNetApplication.prefs().edit().putInt("dataplan_day", 1).commit();
        // Each counter is set to Integer.MAX_VALUE, so mobile receive plus transmit is 2 ×
        // 2147483647, about 4.29e9 bytes.
        ShadowTrafficStats.setTotalRxBytes(Integer.MAX_VALUE);
        ShadowTrafficStats.setTotalTxBytes(Integer.MAX_VALUE);
        ShadowTrafficStats.setMobileRxBytes(Integer.MAX_VALUE);
        ShadowTrafficStats.setMobileTxBytes(Integer.MAX_VALUE);
        JSONArray projected = stats.getDataPlanProjectedArray();
        // The period start is taken from the limit array, and the projection's two points give now
        // and the period end.
        long start = stats.getDataPlanLimitArray().getJSONArray(0).getLong(0);
        long now = projected.getJSONArray(0).getLong(0);
        long end = projected.getJSONArray(1).getLong(0);
        long used = 2L * Integer.MAX_VALUE;
        assertEquals(used, projected.getJSONArray(0).getLong(1));
        // The expected value is computed in double, because used times a month in milliseconds
        // (about 2.6e9) is above Long.MAX_VALUE.
        assertEquals((long) ((double) used * (end - start) / (now - start)), projected.getJSONArray(1).getLong(1));
    }

    // One history point per day per network, replaced while the day lasts; totals and bases survive a restart.
    @Test
    public void storesDailyHistoryAndTotals() throws Exception {
        // No history is stored before the first storeCurrentStats.
        assertEquals(null, stats.readJSONHistory());
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, 1000, 0, 0, 0);
        stats.storeCurrentStats();
        stats.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_VPN, 500, 0, 0, 0);
        stats.storeCurrentStats();
        JSONObject history = stats.readJSONHistory();
        // Two stores on the same day leave one point per network, so the second store replaces the
        // first rather than adding to it.
        assertEquals(1, history.getJSONArray("WWAN").length());
        assertEquals(1, history.getJSONArray("Wifi").length());
        // The VPN point is checked as time, then two figures that both carry the 500 from the VPN
        // update.
        JSONArray vpn = history.getJSONArray("VPN").getJSONArray(0);
        assertEquals(500, vpn.getLong(1));
        assertEquals(500, vpn.getLong(2));

        // Clearing the static instance makes getInstance build a new service, which stands in for
        // an app restart.
        ReflectionHelpers.setStaticField(LocalStatsService.class, "instance", null);
        LocalStatsService restarted = LocalStatsService.getInstance();
        // The 1000 from the client update and the 500 from the VPN update are reloaded from
        // storage, giving 1500.
        assertEquals(1500, restarted.saved(restarted.allTimeBase));
    }
}
