package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class ActAPI {
  private static final String TAG = "ActAPI";
  private static String s_AppDataPath = null;

  public static final int ACT_API_MODE_PROXY = 0x01;
  public static final int ACT_API_MODE_VPN = 0x02;
  /**
   * Mode values are bit flags, so modes combine with OR; ALL is 0x03.
   */
  public static final int ACT_API_MODE_ALL = ACT_API_MODE_PROXY|ACT_API_MODE_VPN;

  public static final int NOT_REACHABLE = 0;
  public static final int WIFI_REACHABLE = 1;
  public static final int WWAN_REACHABLE = 2;
  public static final int ETH_REACHABLE = 3;
  public static final int OTHER_REACHABLE = 4;
  /**
   * Unlike the values above, this is no network type: ActProxyService compares it with the start
   * intent's flags to decide whether to recheck reachability.
   */
  public static final int CONNECTIVITY_CHANGE = 5;

  /**
   * Request code for startActivityForResult on the VPN permission dialog; the activity's
   * onActivityResult should check for it.
   */
  public static final int ACT_VPN_PREPARED = 101;

  /**
   * Init the runtime. Should be called when the app is starting up.
   *
   * @param dataPath The application's data the directory
   */
  public static void init(String dataPath) {
    Log.e(TAG, "init, data path:"+dataPath);
    // Kept so later calls can reach the data path; init may be called again and overwrites it.
    s_AppDataPath = dataPath;
    initializeActClient(s_AppDataPath);
  }

  /**
   * @param dataPath        The application's data the directory
   * @param apiToken        Token for act sdk
   */
  public static void actAPIInit(String dataPath, String apiToken) {
    Log.e(TAG, "actAPIInit, data path:"+dataPath);
    actAPIInit(dataPath, apiToken, ACT_API_MODE_PROXY);
  }

  /**
   * @param dataPath        The application's data the directory.
   * @param apiToken        Token for act sdk.
   * @param modeToStart     Flags for starting act proxy service or VPN, or both.
   */
  public static void actAPIInit(String dataPath, String apiToken, int modeToStart) {
    Log.e(TAG, "actAPIInit, data path:"+dataPath+", start mode:"+modeToStart);
    // The fixed proxy port 20000 is set only when the proxy bit is in modeToStart; VPN-only
    // startup leaves the port unchanged.
    if ((modeToStart & ACT_API_MODE_PROXY) != 0) ActProxySettings.setProxyPort(20000);

    // The native init runs for every mode, after the port is set.
    actAPIInitNative(dataPath, apiToken);
  }

  public static native void actAPIPrepare();

  static {
    // Both libraries load when the class is first used, before any native method below can be
    // called; "native" loads first, so "actclient" can rely on it.
    System.loadLibrary("native");
    System.loadLibrary("actclient");
  }

  protected static native void actAPIInitNative(String dataPath, String apiToken);
  public static native boolean actIsInited();
  public static native void actSetUseControllerAccelIps(int iUseIps);
  public static native void actSetDisableACAO(boolean bDisableACAO);

  public static native String actGetRegisterUrl();
  public static native String actCreateDeviceId(String name);
  public static native void actSetDeviceId(String val);
  public static native void actDomainPolicyListInit(String jsonString);
  public static native void actSetCachePolicy(int val);
  public static native void actSetVideoReducePolicy(int val);
  public static native void actSetAVScanPolicy(int val);

  /**
   * Get act client configuration data.
   *
   * @param config Configuration data to be filled.
   */
  public static native void getActConfig(ActConfig config);

  /**
   * Set act client configuration data
   *
   * @param config Configuration data to be set.
   */
  public static native void setActConfig(ActConfig config);

  /**
   * Set proxy port
   */
  public static native void actSetProxyPort(int port);

  /**
   * Starts proxy service.
   */
  public static native void actStart();

  /**
   * Starts proxy service with specified address.
   */
  public static native void actStartAddr(String addr);

  /**
   * Stop proxy service.
   */
  public static native void actStop();

  /**
   * Set proxy settings in web view.
   * @param webView The android webview.
   *
   * @return Return true if successful.
   */
  public static boolean setProxy(WebView webView) {
    return ActProxySettings.setProxy(webView);
  }

  /**
   * Start the vpn service.
   *
   * @param context        The android context/
   * @param activity       The calling activity. This activity needs to override onActivityResult function to handle
   *                       the VPN prepare result.
   * @param vpnServiceClass A class which should derive from ActVpnService class and implement shouldBeConnected() method.
   *
   * @return Return false if the VPN could not be started.
   */
  public static boolean startVpn(final Context context, final Activity activity, Class<?> vpnServiceClass) {
    Log.i(TAG, "startVPN");
    // API 14 is ICE_CREAM_SANDWICH, the level ActVpnService targets.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // A non-null intent means the user must still grant VPN permission; null means the service
      // was started already, or preparing failed, or there was no context.
      Intent intent = ActVpnService.startVPN(context, vpnServiceClass);
      if(intent != null) {
        if(activity == null) {
          Log.e(TAG, "No activity to show VPN permission dialog, cannot start VPN");
          return false;
        } else {
          boolean isFound = false;
          // getDeclaredMethods lists only methods declared on one class, so the activity's class and
          // its superclasses up to the framework's own are searched, finding an inherited handler.
          for(Class<?> c = activity.getClass(); !isFound && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for(Method m : methods) {
              if(m.getName().equals("onActivityResult")) {
                isFound = true;
                break;
              }
            }
          }
          if(!isFound) {
            Log.e(TAG, "Could not find onActivityResult method in activity. Notifying user to implement it.");
            // The dialog must be built and shown on the UI thread, because startVpn can be called
            // from any thread.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AlertDialog alertDlg= new AlertDialog.Builder(activity).create();
                alertDlg.setMessage("Failed to start VPN. You need to implement 'onActivityResult' in your activity class to handle VPN prepare callback. Refer Documentation.");
                alertDlg.setCancelable(false); // We avoid that the dialog can be cancelled by a tap on the screen
                alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // nothing to do, the dialog just closes
                  }
                });
                alertDlg.show();
              }
            });
            return false;
          } else {
            Log.e(TAG, "Found onActivityResult method in activity, starting the activity");
            // The permission result comes back to the activity under ACT_VPN_PREPARED; the VPN
            // itself starts only after the activity handles that result.
            activity.startActivityForResult(intent, ACT_VPN_PREPARED);
          }
        }
      }
    } else {
      // On older versions the user is told by a toast, yet the method still returns true.
      Toast.makeText(context, "Sorry, VPN Service is not available on this Android version", Toast.LENGTH_LONG).show();
    }
    // True covers a started VPN, a pending permission request and the old-version case; without a
    // context nothing was started.
    return context != null;
  }

  /**
   * Stops the vpn service.
   */
  public static void stopVPN() {
    ActVpnService.stopVPN();
  }

  public static native void actPrepare(int flags);
  public static native void actSetSslAcceleration(boolean value);
  public static native void actSetEncryptPolicy(int val);

  public static native void actSetControlPlane(String name);
  public static native String actGetControlPlane();

  public static native void actSetAccelerator(int region, String name);
  public static native void actSetMaxAccelsToShotgun(int Num);
  /**
   * Set stats update handler.
   *
   * @param statsUpdateHandler The status update handler.
   */
  public static native void setStatsUpdateHandler(IActStatsUpdateHandler statsUpdateHandler);

  /**
   * The ordinal of each constant may be what reaches native code, so reordering these could change
   * their meaning; NUM_CLIENT_TYPES counts the types and is not a type itself.
   */
  public static enum ACT_CLIENT_TYPE {
    CLIENT_TYPE_DASHVPN,
    CLIENT_TYPE_CORP,
    CLIENT_TYPE_ACCEL_DEBUG,
    CLIENT_TYPE_FREEVPN,
    NUM_CLIENT_TYPES;
  };
  protected static native void initializeActClient(String dataPath);
  protected static native void startProxy();
  protected static native void stopProxy();
  protected native void loggerDecrease();
  protected native void loggerIncrease();
  public static native String proxyURLCacheGet(String urlString, int maxage);
  public static native void proxyURLCachePut(String urlString, String data);
  public static native int daysRemaining();
  public static native long bytesRemaining();
  public static native long aveMST();
  public static native void setAcceleration(boolean flag);
  public static native void setSSLAcceleration(boolean flag);
  public static native void setEncrypt(boolean flag);
  public static native void setCompress(boolean flag);
  public static native void setGenericAlertHandler(IActGenericAlertHandler mgenericAlertHandler);
  public static native void setNewReleaseAlertHandler(IActNewReleaseAlertHandler mnewReleaseAlertHandler);
  public static native void setActEventHandler(IActEventHandler mEventHandler);
  public static native void actSetAdBlock(boolean flag);
  public static native boolean isVpnConnected();

  /**
   * Get the current accelerator name.
   *
   * @return The current accelerator.
   */
  public static native String getCurAccelerator();

  /**
   * Change accelerator.
   *
   * @param name The accelerator name.
   */
  public static native void changeAccelerator(String name);

  /**
   * Get the list of accelerator names.
   *
   * @return The list of accelerator names.
   *
   */
  public static native String[] getAccelerators();
  /**
   * Get the list of free accelerator names.
   *
   * @return The list of free accelerator names.
   *
   */
  public static native String[] getAcceleratorsFree();
  /**
   * Get the list of accelerator labels.
   *
   * @return The list of accelerator labels.
   */
  public static native String[] getAcceleratorLabels();
  /**
   * Get the list of free accelerator labels.
   *
   * @return The list of accelerator labels.
   */
  public static native String[] getAcceleratorLabelsFree();

  /**
   * Get the user name.
   *
   * @return The user name.
   */
  public static native String getUserName();

  public static native void setUserName(String name);

  public static native void actSetUserName(String name);

  public static native void setRegistered();
  public static native boolean isRegistered();
  public static native boolean isSponsored();
  public static native void clearCache();
  public static native void clearPending();
  public static native void cachePolicy(int policy);
  public static native void cacheHiatus(int policy);
  public static native void clearCodec();

  public static native void updateConfig();
  public static native void changeRegion(String region, String update);
  public static native void checkLicense();
  public static native void getLicense(ActLicense act_license);
  public static native void setLicense(ActLicense act_license);
  public static native void updateLicenseNow();
  public static native int getLicenseState();
  public static native boolean isLicenseUnknown();

  public static native void reachabilityChanged(int type, String ssName);
}
