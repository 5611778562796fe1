package com.weltadex.dash.actclient;

import android.util.Log;
import android.webkit.WebView;

/**
 * Points web views at the engine's local HTTP proxy through the JVM's proxy properties.
 */
public class ActProxySettings {
  private static final String TAG = "ActProxySettings";
  private static final String PROXY_HOST = "127.0.0.1";
  /**
   * 20000 until setProxyPort changes it; a new port takes effect at the next setProxy.
   */
  private static int s_ProxyPort = 20000;

  public static void setProxyPort(int port) {
    s_ProxyPort = port;
  }

  /**
   * @return Return true if successful.
   */
  public static boolean setProxy(WebView webView) {
    Log.d(TAG, "setProxy " + PROXY_HOST + ":" + s_ProxyPort);
    // JVM properties are process-wide, so every HTTP client in the app that reads them goes
    // through the proxy, not only this view.
    System.setProperty("http.proxyHost", PROXY_HOST);
    System.setProperty("http.proxyPort", Integer.toString(s_ProxyPort));
    System.setProperty("https.proxyHost", PROXY_HOST);
    System.setProperty("https.proxyPort", Integer.toString(s_ProxyPort));
    return true;
  }

  /**
   * @return Return true if successful.
   */
  public static boolean resetProxy(WebView webView) {
    Log.d(TAG, "resetProxy");
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
    return true;
  }
}
