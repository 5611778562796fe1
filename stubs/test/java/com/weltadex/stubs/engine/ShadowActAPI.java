/*
 * Stand-in for the acceleration engine's native libraries "native" and "actclient", as far as
 * ActAPI's native methods reach them: a Robolectric shadow of com.weltadex.dash.actclient.ActAPI.
 * It keeps what it is told (device id, config, handlers, region, flags, user name, registered)
 * and gives it back; it is a licence server that always refuses; startProxy runs the engine's
 * HTTP proxies and local API (EngineProxy) until stopProxy. The controller it names is the
 * system property "dashnet.controller" (default http://127.0.0.1:18080, ControllerStandIn).
 */
package com.weltadex.stubs.engine;

import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.IActEventHandler;
import com.weltadex.dash.actclient.IActGenericAlertHandler;
import com.weltadex.dash.actclient.IActNewReleaseAlertHandler;
import com.weltadex.dash.actclient.IActStatsUpdateHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ActAPI.class)
public class ShadowActAPI {
    private static final String TAG = "ShadowActAPI";

    /** The setting that points the app at the controller. */
    public static final String CONTROLLER_PROPERTY = "dashnet.controller";
    public static final String DEFAULT_CONTROLLER = "http://127.0.0.1:18080";

    private static boolean inited;
    private static String dataPath;
    private static String deviceId;
    private static int prepareFlags;
    private static ActConfig config = new ActConfig();
    private static IActStatsUpdateHandler statsUpdateHandler;
    private static IActGenericAlertHandler genericAlertHandler;
    private static IActNewReleaseAlertHandler newReleaseAlertHandler;
    private static IActEventHandler eventHandler;
    private static String region;
    private static int reachability = ActAPI.NOT_REACHABLE;
    private static String ssName;
    private static String userName;
    private static boolean registered;
    private static boolean sponsored;
    private static final Map<String, Object> flags = new ConcurrentHashMap<String, Object>();
    private static final EngineProxy proxy = new EngineProxy();

    @Implementation
    protected static void __staticInitializer__() {
        // The libraries are not loaded; this class stands in for them.
    }

    @Resetter
    public static synchronized void reset() {
        proxy.stop();
        proxy.resetCounts();
        inited = false;
        dataPath = null;
        deviceId = null;
        prepareFlags = 0;
        config = new ActConfig();
        statsUpdateHandler = null;
        genericAlertHandler = null;
        newReleaseAlertHandler = null;
        eventHandler = null;
        region = null;
        reachability = ActAPI.NOT_REACHABLE;
        ssName = null;
        userName = null;
        registered = false;
        sponsored = false;
        flags.clear();
        ShadowActVpnService.reset();
    }

    @Implementation
    protected static void initializeActClient(String path) {
        Log.d(TAG, "initializeActClient " + path);
        dataPath = path;
        inited = true;
    }

    @Implementation
    protected static void actAPIInitNative(String path, String apiToken) {
        Log.d(TAG, "actAPIInitNative " + path);
        dataPath = path;
        inited = true;
    }

    @Implementation
    protected static boolean actIsInited() {
        return inited;
    }

    @Implementation
    protected static void actPrepare(int flags) {
        prepareFlags = flags;
    }

    @Implementation
    protected static void actSetDeviceId(String val) {
        deviceId = val;
    }

    @Implementation
    protected static String actGetControlPlane() {
        return System.getProperty(CONTROLLER_PROPERTY, DEFAULT_CONTROLLER);
    }

    @Implementation
    protected static synchronized void getActConfig(ActConfig out) {
        copyFields(config, out);
        if (deviceId != null) {
            out.codecID = deviceId;
        }
    }

    @Implementation
    protected static synchronized void setActConfig(ActConfig in) {
        copyFields(in, config);
    }

    @Implementation
    protected static void updateConfig() {
        flags.put("updateConfig", count("updateConfig") + 1);
    }

    @Implementation
    protected static void setStatsUpdateHandler(IActStatsUpdateHandler handler) {
        statsUpdateHandler = handler;
    }

    @Implementation
    protected static void setGenericAlertHandler(IActGenericAlertHandler handler) {
        genericAlertHandler = handler;
    }

    @Implementation
    protected static void setNewReleaseAlertHandler(IActNewReleaseAlertHandler handler) {
        newReleaseAlertHandler = handler;
    }

    @Implementation
    protected static void setActEventHandler(IActEventHandler handler) {
        eventHandler = handler;
    }

    @Implementation
    protected static void actSetMaxAccelsToShotgun(int num) {
        flags.put("actSetMaxAccelsToShotgun", num);
    }

    @Implementation
    protected static void actSetUseControllerAccelIps(int useIps) {
        flags.put("actSetUseControllerAccelIps", useIps);
    }

    @Implementation
    protected static synchronized void setSSLAcceleration(boolean flag) {
        config.sslAcceleration = flag;
    }

    @Implementation
    protected static synchronized void cachePolicy(int policy) {
        config.cachePolicy = policy;
    }

    @Implementation
    protected static void cacheHiatus(int seconds) {
        flags.put("cacheHiatus", seconds);
    }

    @Implementation
    protected static void clearCache() {
        flags.put("clearCache", count("clearCache") + 1);
    }

    @Implementation
    protected static void clearCodec() {
        flags.put("clearCodec", count("clearCodec") + 1);
    }

    @Implementation
    protected static void clearPending() {
        flags.put("clearPending", count("clearPending") + 1);
    }

    @Implementation
    protected static void changeRegion(String name, String update) {
        region = name;
    }

    @Implementation
    protected static void setUserName(String name) {
        userName = name;
    }

    @Implementation
    protected static String getUserName() {
        return userName;
    }

    @Implementation
    protected static void setRegistered() {
        registered = true;
    }

    @Implementation
    protected static boolean isRegistered() {
        return registered;
    }

    /** The engine sponsors no one unless a test's own call says so (for the usage limits and ads). */
    public static void setSponsored(boolean value) {
        sponsored = value;
    }

    @Implementation
    protected static boolean isSponsored() {
        return sponsored;
    }

    /**
     * The licence server refuses: no plan, no time, no bytes.
     */
    @Implementation
    protected static void getLicense(ActLicense license) {
        license.licenseState = ActLicense.LICENSE_STATE_ERROR;
        license.expiryTimeStamp = 0;
        license.bytesRemaining = 0;
    }

    @Implementation
    protected static void reachabilityChanged(int type, String name) {
        reachability = type;
        ssName = name;
    }

    @Implementation
    protected static boolean isVpnConnected() {
        return ShadowActVpnService.isConnected();
    }

    /**
     * Blocks until stopProxy, serving the proxies on 20000 and 20002 and the local API on 8008.
     */
    @Implementation
    protected static void startProxy() {
        // Once its local API listens, the engine has the controller's regions and tells the app.
        proxy.run(() -> {
            if (eventHandler != null) {
                eventHandler.actEvent(IActEventHandler.ACT_EVENT_REGIONS);
            }
        });
    }

    @Implementation
    protected static void stopProxy() {
        proxy.stop();
    }

    // What the engine was told, for tests.

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDataPath() {
        return dataPath;
    }

    public static int getPrepareFlags() {
        return prepareFlags;
    }

    public static String getRegion() {
        return region;
    }

    public static int getReachability() {
        return reachability;
    }

    public static String getSsName() {
        return ssName;
    }

    public static Object getFlag(String name) {
        return flags.get(name);
    }

    public static IActStatsUpdateHandler getStatsUpdateHandler() {
        return statsUpdateHandler;
    }

    public static IActGenericAlertHandler getGenericAlertHandler() {
        return genericAlertHandler;
    }

    public static IActNewReleaseAlertHandler getNewReleaseAlertHandler() {
        return newReleaseAlertHandler;
    }

    public static IActEventHandler getActEventHandler() {
        return eventHandler;
    }

    public static EngineProxy getProxy() {
        return proxy;
    }

    /** True while startProxy is listening. */
    public static boolean isProxyRunning() {
        return proxy.isRunning();
    }

    /** Tells the registered stats handler the counts relayed so far. */
    static void reportStats() {
        IActStatsUpdateHandler handler = statsUpdateHandler;
        if (handler == null) {
            return;
        }
        long[] p = proxy.counts();
        // A plain relay: what went over the air is what the apps exchanged.
        handler.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_PROXY, p[0], p[1], p[2], p[3]);
        handler.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_CLIENT, p[0], p[1], p[2], p[3]);
        handler.actStatsUpdate(IActStatsUpdateHandler.ACT_STATS_VPN, 0, 0, 0, 0);
    }

    static String codecId() {
        return deviceId;
    }

    private static int count(String name) {
        Object n = flags.get(name);
        return n instanceof Integer ? (Integer) n : 0;
    }

    private static void copyFields(ActConfig from, ActConfig to) {
        if (from == null || to == null) {
            return;
        }
        for (Field f : ActConfig.class.getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isFinal(m)) {
                continue;
            }
            try {
                f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                Log.e(TAG, "copy " + f.getName() + ": " + e.getMessage());
            }
        }
    }
}
