/*
 * Tests ControlTask, which sends control requests through the engine's local proxy to the
 * controller and hands each JSON answer to a ControlListener. Before each test ControllerStandIn
 * is started and DashProxyService is created, and the test waits until ShadowActAPI reports the
 * proxy running. The tests cover each request type with its query or body, and host extraction.
 * They also cover per-request timeouts against a server that never answers, a quote in a
 * registered name, and a UTF-8 answer read to its Content-Length over a connection that stays
 * open.
 */
package com.weltadex.controlplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dash.actclient.IActStatsUpdateHandler;
import com.weltadex.dash.stats.LocalStatsService;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlTaskTest {
    private ControllerStandIn controller;

    /** Keeps every answer a request's listener is given. */
    static class Answers implements ControlTask.ControlListener {
        /**
         * A synchronized list, because answers are added while the test polls its size.
         */
        final List<JSONObject> got = Collections.synchronizedList(new ArrayList<JSONObject>());

        @Override
        public void handle(JSONObject response) {
            got.add(response);
        }
    }

    @Before
    public void startEngineAndController() throws Exception {
        controller = ControllerStandIn.start();
        Robolectric.buildService(DashProxyService.class).create();
        // The proxy starts asynchronously, and requests need it running.
        assertTrue(AndroidRun.until(ShadowActAPI::isProxyRunning, 3000));
    }

    @Test
    public void requestsReachTheControllerThroughTheEngineProxy() throws Exception {
        Answers reg = new Answers(), buy = new Answers(), lic = new Answers(), regions = new Answers(), cfg = new Answers();
        new ControlTask(reg).register("ann@example.com");
        new ControlTask(buy).sendPurchase("sku1", "receipt1", "com.weltadex.dash");
        new ControlTask(lic).getLicense();
        new ControlTask(regions).getRegions();
        new ControlTask(cfg).getAppConfig("uuid-1", "ADN", "DashNet");
        // All five requests are in flight together; the wait is for the total number of answers to
        // reach 5 within 8000 ms.
        assertTrue(AndroidRun.until(() -> reg.got.size() + buy.got.size() + lic.got.size() + regions.got.size() + cfg.got.size() == 5, 8000));

        assertEquals("ok", reg.got.get(0).getString("status"));
        ControllerStandIn.Request registered = controller.received("/api/register").get(0);
        // Register sends the codec id in the query and the user name in the JSON body.
        assertEquals("id=" + DashProxyService.getCodecId(), registered.query);
        assertEquals("ann@example.com", new JSONObject(registered.body).getString("user_name"));
        // ControllerStandIn refuses the purchase with reason unpaid, and the listener receives
        // that answer.
        assertEquals("unpaid", buy.got.get(0).getString("reason"));
        // The receipt and product id sit between other query parameters, with & on both sides.
        assertTrue(controller.received("/api/device/purchase").get(0).query.contains("&receipt=receipt1&productId=sku1&"));
        assertEquals(1, lic.got.get(0).getJSONObject("license").getInt("licenseState"));
        assertEquals(3, regions.got.get(0).getJSONArray("regions").length());
        assertEquals(120, cfg.got.get(0).getJSONObject("config").getInt("ad_interval"));
        assertTrue(controller.received("/api/devices/app_config").get(0).query.contains("uuid=uuid-1"));
    }

    @Test
    public void getHostKeepsOnlyTheHostName() {
        assertEquals("127.0.0.1", ControlTask.getHost("http://127.0.0.1:18080"));
        // Scheme, port and path are all dropped, even when a colon appears later in the path.
        assertEquals("ctl.example", ControlTask.getHost("https://ctl.example/api/x:1"));
        assertEquals("ctl.example", ControlTask.getHost("ctl.example:443/api"));
        // null and empty input both give an empty string.
        assertEquals("", ControlTask.getHost(null));
        assertEquals("", ControlTask.getHost(""));
    }

    /** With stats available each request has its own 10 s timeout: answered ones never get it, a silent one does, and nothing after it. */
    @Test
    public void eachRequestInFlightHasItsOwnTimeout() throws Exception {
        // A zeroed proxy stats update makes stats available, the condition under which each
        // request gets its own timeout.
        LocalStatsService.getInstance().actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_PROXY, 0, 0, 0, 0);
        Answers first = new Answers(), second = new Answers(), silent = new Answers();
        AtomicReference<Socket> held = new AtomicReference<Socket>();
        long waited;
        int silentAnswers;
        // Port 0 picks a free local port and the backlog is 50. This server accepts a connection
        // but never replies.
        try (ServerSocket mute = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Accepts one connection and holds it open, so the silent request waits for an answer
            // instead of failing to connect.
            new Thread(() -> { try { held.set(mute.accept()); } catch (Exception e) { } }).start();
            new ControlTask(first).register("ann@example.com");
            new ControlTask(second).sendPurchase("sku1", "receipt1", "com.weltadex.dash");
            String controllerUrl = System.getProperty(ControllerStandIn.CONTROLLER_PROPERTY, ControllerStandIn.DEFAULT_CONTROLLER);
            // Only the third request is pointed at the silent server, and the finally block
            // restores the controller URL for anything after it.
            System.setProperty(ControllerStandIn.CONTROLLER_PROPERTY, "http://127.0.0.1:" + mute.getLocalPort());
            long start = Instant.now().toEpochMilli();
            try {
                new ControlTask(silent).getAppConfig("uuid-1", "ADN", "DashNet");
            } finally {
                System.setProperty(ControllerStandIn.CONTROLLER_PROPERTY, controllerUrl);
            }
            assertTrue(AndroidRun.until(() -> first.got.size() == 1 && second.got.size() == 1, 8000));
            // Up to 12000 ms for the silent request's listener to be called, which covers its
            // 10-second timeout.
            AndroidRun.until(() -> silent.got.size() == 1, 12000);
            waited = Instant.now().toEpochMilli() - start;
            // Waits 300 ms more to see whether a second answer follows the timeout.
            AndroidRun.forMillis(300);
            silentAnswers = silent.got.size();
        } finally {
            if (held.get() != null) {
                // Closing the held socket ends the silent connection. The wait then gives any late
                // answer time to arrive, and the assertions below require that none did.
                held.get().close();
                AndroidRun.until(() -> silent.got.size() == 2, 3000);
            }
        }
        assertEquals(1, first.got.size());
        assertEquals("ok", first.got.get(0).getString("status"));
        assertEquals(1, second.got.size());
        assertEquals(1, silentAnswers);
        assertEquals(1, silent.got.size());
        // A timed-out request is reported to its listener as a null answer.
        assertNull(silent.got.get(0));
        // At least 9500 ms passed, which matches the 10-second timeout with some slack for
        // scheduling.
        assertTrue(waited >= 9500);
    }

    /** A quote is allowed in an e-mail address; the controller gets the name as it was typed. */
    @Test
    public void registerSendsANameWithAQuoteIntact() throws Exception {
        Answers reg = new Answers();
        new ControlTask(reg).register("\"ann smith\"@example.com");
        assertTrue(AndroidRun.until(() -> reg.got.size() == 1, 8000));
        // The body is still valid JSON, and the name comes back with its quotes unchanged.
        assertEquals("\"ann smith\"@example.com", new JSONObject(controller.received("/api/register").get(0).body).getString("user_name"));
    }

    /** An answer with multi-byte characters, its connection left open, is read to its Content-Length. */
    @Test(timeout = 20000)
    public void readsAMultiByteAnswerToItsLength() throws Exception {
        ShadowActAPI.getProxy().stop();
        // Non-ASCII characters take two bytes each in UTF-8, so body.length counts bytes and
        // exceeds the string's character count.
        byte[] body = "{\"status\":\"error\",\"reason\":\"kein Plan für Jörg\"}".getBytes(StandardCharsets.UTF_8);
        Answers lic = new Answers();
        try (ServerSocket engine = new ServerSocket()) {
            // Address reuse lets the bind succeed right after the proxy has released the port.
            engine.setReuseAddress(true);
            engine.bind(new InetSocketAddress("127.0.0.1", 20000));
            new ControlTask(lic).getLicense();
            try (Socket s = engine.accept()) {
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(body);
                // The answer must arrive while the socket is still open, so the reader has to stop
                // at Content-Length instead of waiting for end of stream.
                assertTrue(AndroidRun.until(() -> lic.got.size() == 1, 5000));
            }
        }
        // The reason is decoded as UTF-8 and keeps its accented characters.
        assertEquals("kein Plan für Jörg", lic.got.get(0).getString("reason"));
    }
}
