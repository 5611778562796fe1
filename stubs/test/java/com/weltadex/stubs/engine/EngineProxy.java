/*
 * Stand-in for the acceleration engine's sockets (native library "actclient"): while
 * ActAPI.startProxy runs, its HTTP proxies listen on 127.0.0.1:20000 and 127.0.0.1:20002 and its
 * local API on 127.0.0.1:8008. A proxy request for an absolute URL is relayed to that URL
 * (java.net.HttpURLConnection, no proxy) and its status and body are passed back as the body
 * arrives; a request for localhost:8008 is answered by the local API. The local API
 * answers /api/stats with the bytes relayed, and /api/license and /api/license/check by asking
 * the controller, or with a refusal of its own when the controller can't be reached.
 */
package com.weltadex.stubs.engine;

import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineProxy {
    private static final String TAG = "EngineProxy";

    public static final String HOST = "127.0.0.1";
    public static final int PROXY_PORT = 20000;
    public static final int SPEED_TEST_PROXY_PORT = 20002;
    public static final int API_PORT = 8008;
    private static final int TIMEOUT_MS = 15000;

    private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
    private final List<Thread> acceptors = new ArrayList<Thread>();
    private CountDownLatch stopLatch;
    // Relayed bytes: Wi-Fi in, Wi-Fi out, WWAN in, WWAN out.
    private final long[] counts = new long[4];

    /**
     * Listens until stop(); a second caller while it runs just waits for the same stop. The first
     * caller's whenListening runs once the sockets listen.
     */
    public void run(Runnable whenListening) {
        CountDownLatch latch;
        synchronized (this) {
            if (stopLatch == null) {
                try {
                    listen(PROXY_PORT, false);
                    listen(SPEED_TEST_PROXY_PORT, false);
                    listen(API_PORT, true);
                } catch (IOException e) {
                    Log.e(TAG, "Could not listen: " + e.getMessage());
                    closeSockets();
                    return;
                }
                stopLatch = new CountDownLatch(1);
                Log.i(TAG, "Proxy running on " + HOST + ":" + PROXY_PORT + ", :" + SPEED_TEST_PROXY_PORT + ", local API :" + API_PORT);
            } else {
                whenListening = null;
            }
            latch = stopLatch;
        }
        if (whenListening != null) {
            whenListening.run();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stop() {
        if (stopLatch == null) {
            return;
        }
        closeSockets();
        stopLatch.countDown();
        stopLatch = null;
        Log.i(TAG, "Proxy stopped");
    }

    public synchronized boolean isRunning() {
        return stopLatch != null;
    }

    /** Bytes relayed: Wi-Fi in, Wi-Fi out, WWAN in, WWAN out. */
    public synchronized long[] counts() {
        return counts.clone();
    }

    synchronized void resetCounts() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
    }

    private void listen(int port, final boolean api) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        sockets.add(server);
        server.bind(new InetSocketAddress(HOST, port), 50);
        Thread acceptor = new Thread("engine-accept-" + port) {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        Thread worker = new Thread("engine-conn-" + server.getLocalPort()) {
                            public void run() {
                                serve(client, api);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptors.add(acceptor);
        acceptor.start();
    }

    private void closeSockets() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
        }
        sockets.clear();
        // A closed socket keeps its port until the thread blocked in accept() has left it.
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
    }

    private void serve(Socket client, boolean api) {
        try {
            client.setSoTimeout(TIMEOUT_MS);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            long[] read = {0};
            String requestLine = readLine(in, read);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            List<String[]> headers = new ArrayList<String[]>();
            int contentLength = 0;
            String line;
            while ((line = readLine(in, read)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                headers.add(new String[]{name, value});
                if (name.equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(value);
                }
            }
            byte[] body = readBytes(in, contentLength);
            read[0] += body.length;

            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            Log.d(TAG, (api ? "API " : "proxy ") + requestLine);

            if (api) {
                localApi(target, out);
            } else if (target.startsWith("http://")) {
                URL url = new URL(target);
                String host = url.getHost().toLowerCase(Locale.US);
                if ((host.equals("localhost") || host.equals(HOST)) && url.getPort() == API_PORT) {
                    localApi(url.getFile(), out);
                } else {
                    long written = relay(method, url, headers, body, out);
                    count(written, read[0]);
                    ShadowActAPI.reportStats();
                }
            } else {
                respond(out, 400, "Bad Request", "text/plain", "400 Bad Request".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(TAG, "serve: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private synchronized void count(long in, long out) {
        int base = ShadowActAPI.getReachability() == ActAPI.WWAN_REACHABLE ? 2 : 0;
        counts[base] += in;
        counts[base + 1] += out;
    }

    private void localApi(String target, OutputStream out) throws IOException {
        String path = target;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        try {
            if (path.equals("/api/stats")) {
                respondJson(out, 200, "OK", statsJson().toString());
            } else if (path.equals("/api/license") || path.equals("/api/license/check")) {
                respondLicense(path, out);
            } else {
                JSONObject notFound = new JSONObject();
                notFound.put("status", "error");
                notFound.put("reason", "not found");
                respondJson(out, 404, "Not Found", notFound.toString());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject statsJson() throws JSONException {
        long[] c = counts();
        JSONObject stats = new JSONObject();
        stats.put("proxy", statsObject(c));
        stats.put("client", statsObject(c));
        stats.put("vpn", statsObject(new long[4]));
        return stats;
    }

    private static JSONObject statsObject(long[] c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("WifiInBytes", c[0]);
        o.put("WifiOutBytes", c[1]);
        o.put("WWANInBytes", c[2]);
        o.put("WWANOutBytes", c[3]);
        return o;
    }

    /**
     * The licence is the controller's answer; without a controller, the engine refuses itself.
     */
    private void respondLicense(String path, OutputStream out) throws IOException, JSONException {
        String id = ShadowActAPI.codecId();
        URL url = new URL(ActAPI.actGetControlPlane() + path + "?id=" + (id != null ? id : ""));
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            int code = c.getResponseCode();
            InputStream rs = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] answer = rs != null ? readAll(rs) : new byte[0];
            respond(out, code, c.getResponseMessage(), "application/json", answer);
        } catch (IOException e) {
            Log.e(TAG, "Controller not reached for " + path + ": " + e.getMessage());
            JSONObject license = new JSONObject();
            license.put("licenseState", ActLicense.LICENSE_STATE_ERROR);
            license.put("expiryTimeStamp", 0);
            license.put("bytesRemaining", 0);
            JSONObject refusal = new JSONObject();
            refusal.put("status", "error");
            refusal.put("reason", "controller not reached");
            refusal.put("license", license);
            respondJson(out, 200, "OK", refusal.toString());
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Returns the bytes written back to the client.
     */
    private long relay(String method, URL url, List<String[]> headers, byte[] body, OutputStream out) throws IOException {
        HttpURLConnection c = null;
        long written = 0;
        try {
            c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod(method);
            for (String[] h : headers) {
                String name = h[0].toLowerCase(Locale.US);
                if (name.equals("host") || name.equals("connection") || name.equals("proxy-connection")
                        || name.equals("keep-alive") || name.equals("content-length") || name.equals("transfer-encoding")) {
                    continue;
                }
                c.addRequestProperty(h[0], h[1]);
            }
            if (body.length > 0) {
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = c.getResponseCode();
            InputStream rs = code >= 400 ? c.getErrorStream() : c.getInputStream();
            written = respondHead(out, code, c.getResponseMessage(), c.getContentType(), rs != null ? c.getContentLengthLong() : 0);
            // The body is passed on as it arrives, so the client gets it at the origin's pace.
            if (rs != null) {
                try (rs) {
                    written += rs.transferTo(out);
                }
            }
            return written;
        } catch (IOException e) {
            Log.e(TAG, "relay " + url + ": " + e);
            if (written > 0) {
                return written;
            }
            return respond(out, 502, "Bad Gateway", "text/plain", ("502 Bad Gateway: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static long respondJson(OutputStream out, int code, String message, String json) throws IOException {
        return respond(out, code, message, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static long respond(OutputStream out, int code, String message, String type, byte[] body) throws IOException {
        long written = respondHead(out, code, message, type, body.length);
        out.write(body);
        out.flush();
        return written + body.length;
    }

    /** Without a length (negative), the body ends when the connection closes. */
    private static long respondHead(OutputStream out, int code, String message, String type, long length) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(message != null ? message : "").append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(headBytes);
        out.flush();
        return headBytes.length;
    }

    private static String readLine(InputStream in, long[] read) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        boolean any = false;
        while ((b = in.read()) != -1) {
            any = true;
            read[0]++;
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return any ? new String(line.toByteArray(), StandardCharsets.ISO_8859_1) : null;
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) {
                break;
            }
            off += r;
        }
        if (off < n) {
            byte[] part = new byte[off];
            System.arraycopy(buf, 0, part, 0, off);
            return part;
        }
        return buf;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
