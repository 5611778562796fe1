/*
 * Wires the app's preferences into the engine's proxy service. onCreate pushes the config from
 * loadConfig to the engine, starts the proxy thread, then raises the flag ConnectivityReceiver
 * checks before forwarding network changes. loadConfig starts from the engine's current values and
 * overwrites only the fields the settings screen controls, so codecID keeps the engine's value.
 */
package com.weltadex.dash;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.ActProxySettings;

/**
 * The app's proxy service: starts the engine's proxy thread when created and builds the engine
 * config from the "settings" preferences.
 */
public class DashProxyService extends ActProxyService {
    private static final String TAG = "DashProxyService";
    /**
     * volatile so that a read from any thread sees the latest lifecycle change.
     */
    private static volatile boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine gets the user's settings before the proxy thread starts.
        ActAPI.setActConfig(loadConfig());
        startProxyThread();
        started = true;
    }

    @Override
    public void onDestroy() {
        started = false;
        super.onDestroy();
    }

    @Override
    public String getProductCode() {
        return DashNetApplication.getProductCode();
    }

    public static boolean isDashProxyServiceStarted() {
        return started;
    }

    public static String getCodecId() {
        String androidId = Settings.Secure.getString(DashNetApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return getCodecId(androidId, DashNetApplication.getProductCode());
    }

    /**
     * The engine's current config with the settings screen's values laid over it.
     */
    public static ActConfig loadConfig() {
        SharedPreferences prefs = DashNetApplication.prefs();
        ActConfig config = new ActConfig();
        ActAPI.getActConfig(config);
        config.sslAcceleration = DashNetApplication.isSSLAccelerationEnabled();
        // The list preferences hold strings, hence parseInt; a stored value that is not a number
        // throws NumberFormatException.
        config.cachePolicy = Integer.parseInt(prefs.getString("pref_object_cache_policy", "1"));
        config.imageReducePolicy = Integer.parseInt(prefs.getString("pref_image_reduce_policy", "0"));
        config.videoReducePolicy = Integer.parseInt(prefs.getString("pref_video_reduce_policy", "0"));
        config.encryptPolicy = Integer.parseInt(prefs.getString("pref_encrypt_policy", "0"));
        Log.d(TAG, "loadConfig " + config);
        return config;
    }

    public static boolean setProxy(WebView webView) {
        return ActAPI.setProxy(webView);
    }

    public static boolean resetProxy(WebView webView) {
        return ActProxySettings.resetProxy(webView);
    }
}
