/*
 * Extends WebView to apply fixed browser settings, pass page events to an outer listener and
 * decide, per URL, whether traffic goes through the local proxy service. The listener-taking
 * constructor registers the view as both its chrome-client and view-client listener, so engine
 * callbacks arrive in onLoad, onPageStarted and the rest, which update isLoading and forward them.
 * loadUrl redirects to a purchase page when a non-enterprise plan has expired, otherwise turns the
 * proxy on or off through DashProxyService according to shouldGoDirect, and records the result in
 * isProxied. A CustomWebViewTouchManager touch listener is remembered and installed again on every
 * invalidate.
 */
package com.weltadex.dash.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dash.FeatureLicenseManager;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;

import java.net.URL;
import java.util.Map;

public class CustomWebView extends WebView implements CustomWebClient.WebClientListener, CustomWebChromeClient.WebClientListener {
    private static final String TAG = "CustomWebView";
    /**
     * isLoading turns true on load or page start and false on finish or error. isProxied follows
     * whether the last setProxy or resetProxy succeeded.
     */
    public Boolean isLoading = false;
    public int progress = 0;
    public String loadingURL;
    public Boolean isProxied = false;
    public interface CustomWebViewEventListener {
        void CustomWebViewOnProgress(WebView wv, int newProgress);
        void CustomWebViewOnLoad(WebView wv, String url);
        void CustomWebViewOnReceivedError(WebView wv, int errorCode, String description, String failingUrl);
        void CustomWebViewPageFinishedLoading(WebView wv, String url);
        void CustomWebViewPageStartedLoading(WebView wv, String url);
        void CustomWebViewFocusEvent(CustomWebView wv);
    }

    /**
     * Only the listener-taking constructor sets this; the other constructors leave it null, which
     * is why each callback checks it.
     */
    private CustomWebViewEventListener listener;
 
    public CustomWebView(Context context) {
        super(context);

        setWebSettings();
    }
 
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWebSettings();
    }
 
    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWebSettings();
    }
    /**
     * Clients are registered before the settings, and the proxy is applied from the start;
     * isProxied is set only if setProxy succeeds.
     */
    public CustomWebView(Context context, CustomWebViewEventListener l) {
        super(context);
        this.listener = l;
        setWebChromeClient(new CustomWebChromeClient(this));
        setWebViewClient(new CustomWebClient(this));
        setWebSettings();
        if (DashProxyService.setProxy(this))
            isProxied = true;
    }
    private class loadUrlAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
        	CustomWebView.super.loadUrl(param[0]);
            return param[0];
        }

        @Override
        protected void onPostExecute(String param) {
        }

    }
    @Override
    public void loadUrl(String url) {
        // Recorded before any redirect, so it holds the requested URL even when the purchase page
        // is shown.
        loadingURL = url;
        FeatureLicenseManager licmgr = FeatureLicenseManager.getInstance();
        // Substring matches on the URL exempt the vendor domain, localhost and bundled asset pages
        // from the expiry redirect.
        if (!DashNetApplication.isEnterprise() && licmgr.planExpired() && !url.contains("vendor.example") && !url.contains("localhost") && !url.contains("android_asset")) {
            Log.e(TAG, "License expired. daysRemaining:" + licmgr.daysLeft() + ", bytesRemaining:" + licmgr.balance());
            // Sends the user to the control plane's purchase page with a resubscribe fragment
            // instead of the requested page.
            super.loadUrl(ActAPI.actGetControlPlane() + "/" + DashNetApplication.getInstance().getString(R.string.purchase_url_suffix) + "#resubscribe");
            return;
        }
        // Without the proxy service the URL loads as is, and the proxy state is left alone.
        if (!DashProxyService.isDashProxyServiceStarted()) {
            Log.e(TAG, "LoadURL PRoxy Service not started **************************");
            super.loadUrl(url);
        } else {
            try {
                // A malformed URL throws here and is caught below, so the page still loads under
                // the current proxy state.
                URL newURL = new URL(url);
                Log.i(TAG, "openURL isProxied " + isProxied + " " + newURL + " " + newURL.getHost());
                Boolean direct = shouldGoDirect(newURL);
                // The proxy changes only when the state differs; for example, a proxied view asked
                // for a localhost page resets the proxy.
                if (isProxied && direct) {
                    if (DashProxyService.resetProxy(this))
                        isProxied = false;
                    Log.i(TAG, "openURL resetProxy " + url);
                } else if (!isProxied && !direct) {
                    if (DashProxyService.setProxy(this))
                        isProxied = true;
                    Log.i(TAG, "openURL setProxy " + url);
                } 
           } catch (Exception e) {
                Log.e(TAG, "openURL " + e.getMessage() + " " + url);
            }
            // Any load in progress is stopped before the new one starts.
            super.stopLoading();
            super.loadUrl(url);
        }
     }
    @SuppressLint("NewApi")
    @Override
    public void onPause(){
        Log.i(TAG, "onPause");                
        // Before Honeycomb, pausing does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  super.onPause();
    }


    @SuppressLint("NewApi")
    @Override
    public void onResume(){
        Log.i(TAG, "onPause");                
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  super.onResume();
    }

    /**
     * Direct when the host is one of the loopback names, when the user's direct preference is set,
     * or when the proxy service is not running.
     */
    public Boolean shouldGoDirect(URL url) {
        return url.getHost().equalsIgnoreCase("localhost") || url.getHost().equalsIgnoreCase("localhost.vendor.example") || url.getHost().equals("127.0.0.1") || DashNetApplication.prefs().getBoolean("pref_key_direct", false) || !DashProxyService.isDashProxyServiceStarted();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Log.e(TAG, "loadURL additionalHttpHeaders " + url);
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        Log.e(TAG, "postURL " + url);
        super.postUrl(url, postData);
    }

    @Override
    public void onLoad(WebView wv, String url) {
        if (listener != null)
            listener.CustomWebViewOnLoad(wv, url);
        isLoading = true;
    }

    @Override
    public void onPageStarted(WebView wv, String url, Bitmap favicon) {
        if (listener != null)
            listener.CustomWebViewPageStartedLoading(wv, url);
        isLoading = true;
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        if (listener != null)
            listener.CustomWebViewPageFinishedLoading(wv, url);
        isLoading = false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (listener != null)
            listener.CustomWebViewOnProgress(view, newProgress);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (listener != null)
            listener.CustomWebViewOnReceivedError(view, errorCode, description, failingUrl);
        isLoading = false;
    }


    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void setWebSettings() {
        WebSettings webSettings = this.getSettings();
        // Fixed engine settings are applied from every constructor: scripts, DOM storage and
        // plugins on, geolocation off, built-in zoom on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setGeolocationEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        try {
            // The reflection lookup and the SDK check both guard setDisplayZoomControls, which
            // hides the on-screen zoom buttons while pinch zoom stays on.
            WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setDisplayZoomControls(false);
            }
        } catch ( NoSuchMethodException e ) {
            // the setDisplayZoomControls method is not available...
            Log.e(TAG, "WebSettings has no setDisplayZoomControls method");
        }

        // On first use the engine's default user agent is stored in preferences. Later views apply
        // the stored value, so changing that preference changes the agent of views created
        // afterwards.
        String user_agent = DashNetApplication.prefs().getString("pref_user_agent", "");        
        if (user_agent.length() > 0)
        	webSettings.setUserAgentString(user_agent);
        else {
            SharedPreferences.Editor editor = DashNetApplication.prefs().edit();
            editor.putString("pref_user_agent", webSettings.getUserAgentString());
            editor.commit();

        }
    }
    private View.OnTouchListener mTouchListener;
    @Override
    public void invalidate() {
            super.invalidate();
            // Installs the remembered listener after every invalidate. If none was remembered,
            // this installs null and clears the current listener.
            super.setOnTouchListener(mTouchListener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
    	Log.e(TAG, "setOnTouchListener");
        super.setOnTouchListener(l);
        // Only a CustomWebViewTouchManager is remembered; any other listener is installed but
        // replaced at the next invalidate.
        if(l instanceof CustomWebViewTouchManager)
            mTouchListener = l;    
    }
}
