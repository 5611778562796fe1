/*
 * Checks, under Robolectric, that analytics screen views reach the application's app tracker and
 * that events reported before GAManager.initialize leave no hit. The first test starts
 * ControllerStandIn and the main activity so a tracker exists, then opens the default ad screen
 * and reads the newest hit. The second starts with no tracker at all.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.weltadex.common.ads.DefaultAdActivity;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAManagerTest {

    @Test
    public void appTrackerGetsTheScreenViewsReported() {
        ControllerStandIn.start();
        Robolectric.buildActivity(DashNetMainActivity.class).setup();
        Tracker tracker = GAManager.getTracker();
        assertNotNull(tracker);
        assertSame(tracker, DashNetApplication.getInstance().getTracker(DashNetApplication.TrackerName.APP_TRACKER));
        // The local dispatch period of the GoogleAnalytics instance is in seconds, so 1800 means
        // hits are batched for 30 minutes.
        assertEquals(1800, GoogleAnalytics.getInstance(DashNetApplication.getInstance()).getLocalDispatchPeriod());

        Robolectric.buildActivity(DefaultAdActivity.class).setup();
        // Hits are kept in reporting order, so the last entry is the one DefaultAdActivity just
        // sent.
        List<Map<String, String>> hits = tracker.getHits();
        assertEquals("Default Ad Screen View AFV", hits.get(hits.size() - 1).get("screenName"));
        assertEquals("screenview", hits.get(hits.size() - 1).get("hitType"));
    }

    @Test
    public void eventsBeforeInitializeAreDroppedAfterItKeepTheirName() {
        GAManager.reportEvent("Ad Clicked");
        // The report above found no tracker, and after initialize exactly one hit exists, so the
        // early event left nothing behind.
        assertNull(GAManager.getTracker());
        GAManager.initialize(DashNetApplication.getInstance());
        GAManager.reportEvent("Ad Clicked");
        List<Map<String, String>> hits = GAManager.getTracker().getHits();
        assertEquals(1, hits.size());
        // An event is recorded under the screenName field, not under a separate event field.
        assertEquals("Ad Clicked", hits.get(0).get("screenName"));
    }
}
