package com.weltadex.dash.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.web.MultiBrowserActivity;

import org.json.JSONObject;

/**
 * Shows the controller's purchase/dashboard page. The page calls back into the app through the
 * "DashNet" JavaScript object and hears of app events through window.onDashboardEvent(event, data).
 */
public class PurchaseWebViewFragment extends Fragment {
    private static final String TAG = "PurchaseWebViewFragment";
    /**
     * The page reaches the methods below as window.DashNet; renaming this breaks the page's calls.
     */
    private static final String JS_INTERFACE_NAME = "DashNet";

    /**
     * Set by the activity; the page runs it to switch between the simple and the full UI.
     */
    private static Runnable toggleUIModeRunnable = null;

    private WebView webView;
    /**
     * Anchor for the next page load, e.g. "#register"; a load from onCreateView uses it up.
     */
    private String anchorTag = "";

    public static void toggleUIModeCallback(Runnable callback) {
        toggleUIModeRunnable = callback;
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purrchase_web_view_fragment, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Links in the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        // Only methods marked @JavascriptInterface are visible to the page, from API 17 on.
        webView.addJavascriptInterface(new DashboardJSInterface(), JS_INTERFACE_NAME);

        webView.loadUrl(getPageUrl());
        // This load uses up the anchor, so a later recreation of the view opens the page at its
        // top.
        anchorTag = "";
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared, so the methods below skip the page while there is no view.
        webView = null;
        super.onDestroyView();
    }

    /**
     * Keeps the anchor for the next showing; a page already on screen goes to it at once.
     */
    public void addAnchorTag(String anchor) {
        anchorTag = anchor;
        if (webView != null) {
            webView.loadUrl(getPageUrl());
        }
    }

    /**
     * Back goes back in the page's history; at its start the activity closes.
     */
    public void backBtnTap() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @SuppressLint("NewApi")
    public void raiseDashboardEvent(String event, String data) {
        if (webView == null) {
            Log.d(TAG, "raiseDashboardEvent no page for " + event);
            return;
        }
        // JSONObject.quote turns both values into quoted, escaped JS string literals, so quotes or
        // newlines in them can't break the script. A page without the handler ignores the event.
        String js = "if (window.onDashboardEvent) { window.onDashboardEvent(" + JSONObject.quote(event) + ", " + JSONObject.quote(data) + "); }";
        Log.d(TAG, "raiseDashboardEvent " + js);
        // evaluateJavascript exists from API 19; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    private String getPageUrl() {
        // Control plane, "/", the suffix, then any anchor, e.g. control plane + "/" + suffix +
        // "#register".
        return ActAPI.actGetControlPlane() + "/" + getString(R.string.purchase_url_suffix) + (anchorTag != null ? anchorTag : "");
    }

    /**
     * Called by the page on a background thread.
     */
    public class DashboardJSInterface {

        @JavascriptInterface
        public void toggleUIMode() {
            Activity activity = getActivity();
            if (toggleUIModeRunnable != null && activity != null) {
                // The page calls in on a background thread and the runnable touches the UI, so it
                // is posted to the UI thread. With no activity, nothing happens.
                activity.runOnUiThread(toggleUIModeRunnable);
            }
        }

        @JavascriptInterface
        public void displayManualAd() {
            MultiBrowserActivity.displayManualAd();
        }

        /**
         * The reward state as a JSON object text, or "{}" when it can't be read.
         */
        @JavascriptInterface
        public String getRewardInfo() {
            try {
                // Parsed and written out again, so the page always gets a JSON object. Any
                // failure, including text that is not an object, gives "{}".
                return new JSONObject(RewardManager.getInstance(DashNetApplication.getInstance()).getRewardInfo()).toString();
            } catch (Exception e) {
                Log.e(TAG, "getRewardInfo " + e.getMessage());
                return "{}";
            }
        }

        @JavascriptInterface
        public boolean recordRewardForCommercialBreak() {
            try {
                // The page gets false on any exception.
                return RewardManager.getInstance(DashNetApplication.getInstance()).recordRewardForCommercialBreak();
            } catch (Exception e) {
                Log.e(TAG, "recordRewardForCommercialBreak " + e.getMessage());
                return false;
            }
        }
    }
}
