/*
 * Android service that hosts the native proxy on its own thread and keeps it told about the
 * current network. onCreate prepares the native client (product flag, device id on newer Android,
 * data directory, an empty license) and sends the first reachability report; startProxyThread then
 * runs a loop around the blocking ActAPI.startProxy. The volatile mStart flag is shared between
 * onStartCommand and that thread: a restart intent sets it and stops the proxy, so the blocking
 * call returns and the loop starts the proxy again. Intents whose flags equal CONNECTIVITY_CHANGE
 * make it send a fresh reachability report.
 */
package com.weltadex.dash.actclient;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class ActProxyService extends Service implements Runnable {
    private static final String TAG = "ActProxyService";
    public static final String ACTION_RESTART_SERVICE = "ACTION_RESTART_SERVICE";
    /**
     * Volatile because onStartCommand writes it on the main thread while run reads it on the proxy
     * thread; it starts true so the first pass of the loop starts the proxy.
     */
    protected volatile boolean mStart = true;
    protected Thread mConnectionHandler;
    /**
     * Static and set in onCreate; it is null when the package lookup in dataDir fails.
     */
    public static String appDataPath;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();
        appDataPath = dataDir();

        // getProductCode returns "IDS" here, so the flag is 0 unless a subclass returns "IDE".
        ActAPI.actPrepare(getProductCode().equals("IDE")? 1: 0);
        // LOLLIPOP_MR1 is API 22, so the device id is only set from API 23 on, built from
        // ANDROID_ID by getCodecId.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            ActAPI.actSetDeviceId(getCodecId(androidId, getProductCode()));
        }
        ActAPI.init(appDataPath);
        // A new ActLicense has all fields zero, i.e. LICENSE_STATE_UNKNOWN, when it is handed to
        // the native side.
        ActAPI.setLicense(new ActLicense());

        updateReachability();
    }

    public void startProxyThread() {
        // Each call makes a new thread and overwrites the previous reference without stopping the
        // old thread.
        mConnectionHandler = new Thread(this);
        mConnectionHandler.setPriority(Thread.MAX_PRIORITY);
        mConnectionHandler.start();
    }

    public String getProductCode() {
        return "IDS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setting mStart before stopping matters: stopProxy makes the blocking startProxy in run
        // return, and the loop only starts it again if mStart is already true by then.
        if (intent != null && ACTION_RESTART_SERVICE.equals(intent.getAction()))
        {
            mStart = true;
            ActAPI.stopProxy();
        }

        // The sender marks a connectivity change by setting the intent's whole flags value to
        // exactly CONNECTIVITY_CHANGE (5).
        if (intent != null && intent.getFlags() == ActAPI.CONNECTIVITY_CHANGE)
            updateReachability();

        return START_STICKY; // run until explicitly stopped.
    }

    /**
     * Maps the active network to an ActAPI reachability code plus, for Wi-Fi, the network name; no
     * active network gives NOT_REACHABLE with a null name. Any exception is only logged, and the
     * native side then gets no report.
     */
    public void updateReachability() {
        try {
            ConnectivityManager connectionMgr = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNet = connectionMgr.getActiveNetworkInfo();
            Log.e(TAG, "act_network_reachability_changed :" + (activeNet != null ? activeNet.toString() : "None"));
            int netType = ActAPI.NOT_REACHABLE;
            String ssName = null;
            if (activeNet != null) {
                Log.e(TAG, "Active Network Type:" + activeNet.getType());
                switch (activeNet.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        netType = ActAPI.WIFI_REACHABLE;
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null && wifiInfo.getSSID() != null) {
                            // getSSID returns quoted names; the regex strips one leading and one
                            // trailing quote, e.g. "\"Home\"" becomes Home.
                            ssName = wifiInfo.getSSID().replaceAll("^\"|\"$", "");
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        netType = ActAPI.WWAN_REACHABLE;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        netType = ActAPI.ETH_REACHABLE;
                        break;
                    default:
                        // Network types not listed above count as OTHER_REACHABLE only while
                        // connected or connecting.
                        netType = activeNet.isConnectedOrConnecting() ? ActAPI.OTHER_REACHABLE : ActAPI.NOT_REACHABLE;
                }
            }
            ActAPI.reachabilityChanged(netType, ssName);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update network reachability information. Error:"+ex.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    @Override
    public void run() {
        // mStart is cleared before the blocking call, so after startProxy returns the loop ends
        // unless a restart request set it true again in the meantime.
        while (mStart) {
            Log.i(TAG, "Starting the proxy...");
            mStart = false;
            Log.i(TAG, "ActProxyService.appDataPath " + dataDir());
            ActAPI.startProxy();
            // startProxy is blocking
            Log.e(TAG, "We're back in the land of the living!!! Start is " + mStart);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Shutdown the service...");
        super.onDestroy();
        // Stopping the proxy makes the thread's blocking startProxy return; with mStart false its
        // loop then ends. The thread is not joined.
        ActAPI.stopProxy();
        mConnectionHandler = null;
    }

    /**
     * Looks up the app's private data directory through PackageManager; returns null if the
     * package isn't found or the lookup throws.
     */
    public String dataDir() {
        PackageManager packMan = getPackageManager();
        String packageName = getPackageName();
        try {
            PackageInfo packageInfo = packMan.getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.dataDir;
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.w("afoss", "Error Package name not found ", ex);
            return null;
        }
        catch (RuntimeException ex) {
            Log.e(TAG, "Runtime exception:"+ex.getMessage());
            return null;
        }
    }

    /**
     * Pads the id with '1' up to 36 characters, then builds
     * product-AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEE from chars 0-7, 9-12, 13-16, 17-20 and 21-28. E.g.
     * "abc" with "IDS": "abc" plus 33 ones gives IDS-abc11111-1111-1111-1111-11111111. A null
     * product returns the padded id unchanged.
     */
    public static String getCodecId(String deviceId, String product) {
        String strTemp = deviceId;
        while (strTemp.length() < 36) {
            strTemp += "1";
        }
        String codecId = strTemp;
        if (product != null) {
            codecId = product + '-' +
                    new String(strTemp.toCharArray(), 0, 8) + "-" +
                    new String(strTemp.toCharArray(), 9, 4) + "-" +
                    new String(strTemp.toCharArray(), 13, 4) + "-" +
                    new String(strTemp.toCharArray(), 17, 4) + "-" +
                    new String(strTemp.toCharArray(), 21, 8);
        }
        Log.d(TAG, "getCodecId id " + strTemp + " codecID " + codecId);
        return codecId;
    }

}
