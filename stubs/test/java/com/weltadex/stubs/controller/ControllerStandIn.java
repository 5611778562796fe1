/*
 * Stand-in for the vendor's controller: an HTTP server (com.sun.net.httpserver) on 127.0.0.1, on
 * the port the setting "dashnet.controller" names (default http://127.0.0.1:18080), serving from
 * app_config.json beside this class:
 *   GET /api/device/app_config, /api/devices/app_config -> {"status":"ok","config":{...}}
 *   GET /api/devices/register_apn_token, POST /api/register -> {"status":"ok"}, kept
 *   GET /api/device/purchase -> unpaid (billing never passes), kept
 *   GET /api/license, /api/license/check -> no plan (licence refused); the check adds the regions
 * Every request it gets is kept in received().
 */
package com.weltadex.stubs.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerStandIn {
    /** The setting that points the app (through the engine) at the controller. */
    public static final String CONTROLLER_PROPERTY = "dashnet.controller";
    public static final String DEFAULT_CONTROLLER = "http://127.0.0.1:18080";
    private static final String CONFIG_FILE = "app_config.json";
    /** ActLicense.LICENSE_STATE_ERROR */
    private static final int LICENSE_STATE_ERROR = 1;

    /** One request the controller got. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static ControllerStandIn running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject file;
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    private ControllerStandIn(int port) throws IOException, JSONException {
        file = new JSONObject(new String(readAll(ControllerStandIn.class.getResourceAsStream(CONFIG_FILE)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "controller-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts the controller on the port the setting names, or returns the one already running.
     */
    public static synchronized ControllerStandIn start() {
        if (running == null) {
            URI uri = URI.create(System.getProperty(CONTROLLER_PROPERTY, DEFAULT_CONTROLLER));
            int port = uri.getPort() > 0 ? uri.getPort() : 80;
            try {
                running = new ControllerStandIn(port);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("controller stand-in could not start on port " + port, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The running controller, or null. */
    public static synchronized ControllerStandIn get() {
        return running;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every request got since start, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    /** The requests got for one path, oldest first. */
    public List<Request> received(String path) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : received()) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received.add(new Request(method, path, query, body));

        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            if (method.equals("GET") && (path.equals("/api/device/app_config") || path.equals("/api/devices/app_config"))) {
                answer.put("status", "ok");
                answer.put("config", file.getJSONObject("config"));
            } else if (method.equals("GET") && path.equals("/api/devices/register_apn_token")) {
                answer.put("status", "ok");
            } else if (method.equals("POST") && path.equals("/api/register")) {
                answer.put("status", "ok");
            } else if (method.equals("GET") && path.equals("/api/device/purchase")) {
                answer.put("status", "error");
                answer.put("paid", false);
                answer.put("reason", "unpaid");
            } else if (method.equals("GET") && (path.equals("/api/license") || path.equals("/api/license/check"))) {
                JSONObject license = new JSONObject();
                license.put("licenseState", LICENSE_STATE_ERROR);
                license.put("expiryTimeStamp", 0);
                license.put("bytesRemaining", 0);
                answer.put("status", "error");
                answer.put("reason", "no plan");
                answer.put("license", license);
                if (path.equals("/api/license/check")) {
                    answer.put("regions", file.getJSONArray("regions"));
                }
            } else {
                code = 404;
                answer.put("status", "error");
                answer.put("reason", "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
