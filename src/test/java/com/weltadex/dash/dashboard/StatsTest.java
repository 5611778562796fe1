/*
 * Tests the stats screen: engine rows from its local stats API come first, then device traffic and
 * memory, refreshed on a timer while the view exists. The shadow gives ActivityManager one zeroed
 * MemoryInfo per pid so the memory rows can be filled under Robolectric. rows reads the table into
 * an ordered map, and tests poll it until a memory row appears. One test relays real traffic
 * through the engine's proxy and compares bytes; others use a bare FragmentActivity with a fake
 * local API or none.
 */
package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.R;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatsTest.ProcessMemoryShadow.class)
public class StatsTest {

    /** Robolectric's ActivityManager answers getProcessMemoryInfo with null; a device gives one MemoryInfo per pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    /**
     * LinkedHashMap keeps table order for the first-key check, putIfAbsent keeps the first value
     * of a repeated key, and a missing table gives an empty map so polling can start early.
     */
    private static Map<String, String> rows(FragmentActivity activity) {
        Map<String, String> rows = new LinkedHashMap<String, String>();
        TableLayout table = (TableLayout) activity.findViewById(R.id.stats_table);
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.putIfAbsent(((TextView) row.findViewById(R.id.stat_row_key)).getText().toString(),
                    ((TextView) row.findViewById(R.id.stat_row_value)).getText().toString());
        }
        return rows;
    }

    // Job 11: the engine's stats from its local API (bytes it relayed), then device traffic and memory, refreshed every 2 s.
    @Test
    public void showsEngineStatsThenDeviceFiguresAndRefreshes() throws Exception {
        ControllerStandIn.start();
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        assertTrue(AndroidRun.until(ShadowActAPI::isProxyRunning, 5000));
        URL url = new URL("http://127.0.0.1:18080/api/device/app_config");
        // Fetches a page through the engine's HTTP proxy on local port 20000 so the proxy has
        // bytes to count.
        HttpURLConnection c = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 20000)));
        assertEquals(200, c.getResponseCode());
        // Reading the whole body lets the relay finish before counts are taken.
        c.getInputStream().readAllBytes();
        assertTrue(AndroidRun.until(() -> ShadowActAPI.getProxy().counts()[0] + ShadowActAPI.getProxy().counts()[2] > 0, 2000));
        // The fragment is shown only after this, so its figures include this transfer.
        long relayed = ShadowActAPI.getProxy().counts()[0] + ShadowActAPI.getProxy().counts()[2];

        activity.getSupportFragmentManager().beginTransaction().replace(R.id.multiviewrelativelayout, new StatsFragment()).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AndroidRun.until(() -> rows(activity).containsKey("memoryInfo.availMem"), 5000));
        Map<String, String> rows = rows(activity);
        // The proxy section leads the table as a header row whose value is one space.
        assertEquals("proxy", rows.keySet().iterator().next());
        assertTrue(rows.keySet().containsAll(List.of("client", "vpn", "Total In Bytes", "Total Mobile Out Bytes", "memoryInfo.threshold", "pidMemoryInfo.getTotalPss")));
        assertEquals(" ", rows.get("proxy"));
        // WifiInBytes plus WWANInBytes equals the total the proxy relayed.
        assertEquals(relayed, Long.parseLong(rows.get("WifiInBytes")) + Long.parseLong(rows.get("WWANInBytes")));

        ShadowTrafficStats.setTotalRxBytes(4242);
        // Two seconds of looper time fire the refresh timer; the poll then waits for the new count
        // to reach the table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AndroidRun.until(() -> "4242".equals(rows(activity).get("Total In Bytes")), 5000));
    }

    // Leaving the screen stops the refresh: no stats request after the view is gone.
    @Test
    public void leavingTheScreenStopsTheRefresh() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        try (ServerSocket api = new ServerSocket()) {
            api.setReuseAddress(true);
            // The fake API answers on port 8008 and counts each request; the first fill must use
            // it, since asked ends at 1.
            api.bind(new InetSocketAddress("127.0.0.1", 8008));
            Thread engine = new Thread(() -> {
                while (!api.isClosed()) {
                    try (Socket client = api.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        while (!request.readLine().isEmpty()) {
                            // the request's head
                        }
                        asked.incrementAndGet();
                        String body = "{\"proxy\":{\"WifiInBytes\":1}}";
                        // Content-Length uses the string length, equal to its byte count since the
                        // body is ASCII.
                        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                    } catch (Exception e) {
                        // closed
                    }
                }
            });
            engine.setDaemon(true);
            engine.start();
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StatsFragment()).commit();
            assertTrue(AndroidRun.until(() -> rows(activity).containsKey("memoryInfo.availMem"), 5000));
            // Replacing the stats fragment with an empty one removes its view.
            activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).commit();
            activity.getSupportFragmentManager().executePendingTransactions();
            // Three seconds of looper time span more than one refresh period, and the real-time
            // wait gives a late background request time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            AndroidRun.forMillis(500);
            // Only the first load asked; no refresh ran once the view was gone.
            assertEquals(1, asked.get());
        }
    }

    // Without the engine's local API the failed answer is dropped: no rows, no crash.
    @Test
    public void noEngineLeavesTableEmpty() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StatsFragment()).commit();
        // Gives the failing request time to finish before the rows are counted.
        AndroidRun.forMillis(500);
        assertEquals(0, ((TableLayout) activity.findViewById(R.id.stats_table)).getChildCount());
    }
}
