/*
 * Runs the speed test screen end to end against two local servers for the test file's host: a TLS
 * one for the direct leg and a plain one for the leg through the engine's proxy. serveFile starts
 * a daemon thread per server that answers every connection with the same body in timed chunks. The
 * test opens the screen from the dashboard label, waits for each leg's rate, then recomputes the
 * factor from the fragment's fields and matches both labels.
 */
package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.R;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    /**
     * 1,000,000 bytes in 50 chunks is 20,000 bytes per chunk; at 8 bits per byte the file is the
     * 8.0 Mb shown below.
     */
    private static final int FILE_BYTES = 1000000;
    private static final int CHUNKS = 50;

    private static String text(DashNetMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The test file's host on this machine (downloads.example, in src/test/resources/hosts): each request gets
    // FILE_BYTES in CHUNKS chunks with a pause after each, then the connection closes.
    private static ServerSocket serveFile(ServerSocket server, int port, int pauseMillis) throws Exception {
        // Address reuse must be set before bind so a port still held from an earlier run can be
        // bound again.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread host = new Thread(() -> {
            // Once the server closes, accept throws; the catch absorbs it and this check ends the
            // thread.
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads header lines up to the blank line that ends them; no request body is
                    // read.
                    while (!request.readLine().isEmpty()) {
                        // the request's head
                    }
                    OutputStream out = client.getOutputStream();
                    // Besides Content-Length, closing the socket after the body marks the
                    // response's end, as Connection: close announces.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + FILE_BYTES + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    for (int i = 0; i < CHUNKS; i++) {
                        out.write(new byte[FILE_BYTES / CHUNKS]);
                        out.flush();
                        // A 10 ms pause makes the direct leg take at least 500 ms to send; 2 ms
                        // makes the proxied leg take at least 100 ms.
                        Thread.sleep(pauseMillis);
                    }
                } catch (Exception e) {
                    // closed, or the client went away
                }
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the JVM alive.
        host.setDaemon(true);
        host.start();
        return server;
    }

    // Job 9: the dashboard's speed test opens the screen; start downloads the test file directly (https), then through the
    // engine's proxy (:20002, http); both legs count what they got, and the factor of the rates shows on the screen and
    // on the dashboard bar. The host sends the direct leg more slowly than the proxied one.
    @Test
    public void runsDirectThenThroughEngineProxyAndShowsTheFactor() throws Exception {
        try (ServerSocket direct = serveFile(SSLServerSocketFactory.getDefault().createServerSocket(), 443, 10);
                ServerSocket proxied = serveFile(new ServerSocket(), 80, 2)) {
            ControllerStandIn.start();
            DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
            assertTrue(AndroidRun.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout) instanceof PurchaseWebViewFragment
                    && ShadowActAPI.isProxyRunning(), 5000));
            activity.onClick(activity.findViewById(R.id.speedTestLabel));
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout);
            assertTrue(screen instanceof SpeedTestFragment);
            // Overrides the fragment's testTime with 2,000,000,000 before start.
            ReflectionHelpers.setField(screen, "testTime", 2000L * 1000 * 1000);

            activity.findViewById(R.id.button_native_test_start).performClick();
            assertTrue(AndroidRun.until(() -> text(activity, R.id.native_rate_label).length() > 0, 10000));
            // The optimized rate is still empty when the native one appears, so the legs run one
            // after another.
            assertEquals("", text(activity, R.id.optimized_rate_label));
            assertTrue(AndroidRun.until(() -> text(activity, R.id.optimized_rate_label).length() > 0, 10000));
            assertEquals("8.0 Mb", text(activity, R.id.native_bits_label));
            assertEquals("8.0 Mb", text(activity, R.id.optimized_bits_label));
            // The proxy's counts at indexes 0 and 2 must together exceed the file size, showing
            // the second leg passed through it.
            assertTrue(ShadowActAPI.getProxy().counts()[0] + ShadowActAPI.getProxy().counts()[2] > FILE_BYTES);

            float nativeRate = ReflectionHelpers.getField(screen, "lastNativeRate");
            int bytes = ReflectionHelpers.getField(screen, "bytesTransferred");
            float secs = ReflectionHelpers.getField(screen, "secs");
            // E.g. bytes / secs of 5,000,000 against a native rate of 1,000,000 gives "5.0X".
            String factor = String.format("%.1f", bytes / secs / nativeRate) + "X";
            assertEquals(factor, text(activity, R.id.factor_label));
            assertEquals(factor, text(activity, R.id.speedTestLabel));
        }
    }
}
