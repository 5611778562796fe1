/*
 * Checks that the app registers LocalStatsService with the engine as its stats, alert and event
 * handler, and that each engine callback ends in the app's own handling: listeners, licence
 * requests, stats resets, the VPN label and reward info. start brings up ControllerStandIn and the
 * main activity, waits for the proxy, then lets one more second run so startup work is done before
 * anything is counted.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.stats.LocalStatsService;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {
    private ControllerStandIn controller;

    private DashNetMainActivity start() throws Exception {
        controller = ControllerStandIn.start();
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        AndroidRun.until(ShadowActAPI::isProxyRunning, 5000);
        AndroidRun.forMillis(1000);
        return activity;
    }

    @Test
    public void relayedBytesReachTheStatsServiceAndItsListeners() throws Exception {
        start();
        LocalStatsService stats = LocalStatsService.getInstance();
        // A single LocalStatsService instance serves as all four handlers.
        assertSame(stats, ShadowActAPI.getStatsUpdateHandler());
        assertSame(stats, ShadowActAPI.getGenericAlertHandler());
        assertSame(stats, ShadowActAPI.getNewReleaseAlertHandler());
        assertSame(stats, ShadowActAPI.getActEventHandler());
        // The client total is taken before the request, since startup may already have counted
        // bytes.
        long before = stats.getCurrentClient().total();
        AtomicLong heard = new AtomicLong(-1);
        // The listener keeps only the byte count; -1 means it was never called.
        stats.registerStatsListener((percent, saved, bytes) -> heard.set(bytes));

        // A request sent through the engine's proxy on loopback port 20000 to ControllerStandIn is
        // relayed, and the relayed bytes are counted.
        Proxy engine = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 20000));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + controller.getPort() + "/api/device/app_config").openConnection(engine);
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"status\":\"ok\""));
        }
        // Both the listener value and the client total must move, which shows the relayed bytes
        // reached the service and were passed on to its listeners.
        assertTrue(AndroidRun.until(() -> heard.get() > 0 && stats.getCurrentClient().total() > before, 3000));
        assertTrue(stats.isAvailable());
    }

    @Test
    public void newReleaseAlertsOnlyWhileCheckingForUpdates() throws Exception {
        ControllerStandIn.start();
        // With update checks turned off before the activity starts, no new-release handler is
        // installed, while the generic alert handler still is.
        DashNetApplication.setCheckUpdateEnabled(false);
        Robolectric.buildActivity(DashNetMainActivity.class).setup();
        assertNull(ShadowActAPI.getNewReleaseAlertHandler());
        assertSame(LocalStatsService.getInstance(), ShadowActAPI.getGenericAlertHandler());
    }

    @Test
    public void actEventsReachTheAppsOwnHandling() throws Exception {
        DashNetMainActivity activity = start();
        IActEventHandler events = ShadowActAPI.getActEventHandler();
        LocalStatsService stats = LocalStatsService.getInstance();

        // Counts are taken before each event, because startup has already made licence requests.
        int licences = controller.received("/api/license").size();
        // An exhausted licence makes the app fetch the licence again at /api/license.
        events.actEvent(IActEventHandler.ACT_EVENT_LICENSE_EXHAUSTED);
        assertTrue(AndroidRun.until(() -> controller.received("/api/license").size() > licences, 3000));
        int checks = controller.received("/api/license/check").size();
        // A regions event leads to a request at /api/license/check instead.
        events.actEvent(IActEventHandler.ACT_EVENT_REGIONS);
        assertTrue(AndroidRun.until(() -> controller.received("/api/license/check").size() > checks, 3000));

        // One client update of 2^40 bytes. forMillis(0) then runs the queued work, so the trip
        // total reflects the update.
        ShadowActAPI.getStatsUpdateHandler().actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, 1L << 40, 0, 0, 0);
        AndroidRun.forMillis(0);
        assertTrue(stats.nativeTotal(stats.tripBase) >= 1L << 40);
        // A reset clears all three bases: all time, trip and data plan.
        events.actEvent(IActEventHandler.ACT_EVENT_RESET_STATS);
        AndroidRun.forMillis(0);
        assertEquals(0, stats.nativeTotal(stats.allTimeBase));
        assertEquals(0, stats.nativeTotal(stats.tripBase));
        assertEquals(0, stats.nativeTotal(stats.dataPlanBase));

        // The label is cleared first, so the assertion shows that the stop event wrote it.
        activity.vpnLabel.setText("");
        events.actEvent(IActEventHandler.ACT_EVENT_VPN_STOP);
        AndroidRun.forMillis(0);
        assertEquals("VPN\n Disconnected", activity.vpnLabel.getText().toString());

        // Blocking events return a string straight to the engine: reward info comes back as JSON
        // with the seconds remaining, while config returns null.
        JSONObject reward = new JSONObject(events.actBlockingEvent(IActEventHandler.ACT_EVENT_REWARD_INFO));
        assertTrue(reward.has("reward_remaining_seconds"));
        assertNull(events.actBlockingEvent(IActEventHandler.ACT_EVENT_CONFIG));
    }
}
