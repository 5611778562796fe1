/*
 * Hosts either a multi-window in-app browser or a simpler layout built around a purchase dashboard
 * fragment, chosen at creation by the static isSimpleUI flag. onCreate starts native engine setup
 * on a background thread, wires the VPN result receiver, and then inflates one of the two layouts;
 * in the full browser, every button routes through onClick. CustomWebView and container callbacks
 * keep the URL field, progress bar and back/forward buttons in step with viewInFocus, the one web
 * view the chrome tracks. Static fields, read through the static instance, drive interstitial ads:
 * a due check, burst sequences chained from the ad screen's finish hook, and an optional
 * background timer. onActivityResult handles the results of certificate installs, settings changes
 * and VPN preparation.
 */
package com.weltadex.dash.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weltadex.common.AppConfig;
import com.weltadex.common.ads.AdActivity;
import com.weltadex.common.ads.AdManager;
import com.weltadex.common.ads.IAdHelper;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.gcm.RegistrationIntentService;
import com.weltadex.dash.ActRegionsInfo;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dash.FeatureLicenseManager;
import com.weltadex.dash.R;
import com.weltadex.dash.ReadyListener;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.IActEventHandler;
import com.weltadex.dash.dashboard.PurchaseWebViewFragment;
import com.weltadex.dash.dashboard.SavingsFragment;
import com.weltadex.dash.dashboard.SettingsPreferenceListFragment;
import com.weltadex.dash.dashboard.SpeedTestFragment;
import com.weltadex.dash.extras.PreferenceListFragment;
import com.weltadex.dash.stats.LocalStatsService;
import com.weltadex.vpn.DashVpnFragment;
import com.weltadex.vpn.DashVpnService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiBrowserActivity extends FragmentActivity implements CustomWebView.CustomWebViewEventListener, MultiViewRelativeLayout.WebRelativeLayoutEventListener, CustomWebViewTouchManager.CustomWebViewTouchEventListener,
        PreferenceListFragment.OnPreferenceAttachedListener, View.OnClickListener, LocalStatsService.LocalStatsListener, ReadyListener, IAdHelper {
    /**
     * Fallback page for addNewView when it is passed a null URL, for example when the plus button
     * opens a blank window.
     */
    private static final String home = "http://www.google.com/";
    /**
     * Length in milliseconds of the nav bar slide and scale animations in the swipe handlers.
     */
    private int duration = 500;
    private ImageButton plusButton;
    private ImageButton windowsButton;
    private ImageButton rightButton;
    private ImageButton leftButton;
    private ImageButton searchButton;
    public ImageButton vpnButton;
    public TextView vpnLabel;
    public LinearLayout urlSearchLayout;
    private RelativeLayout searchLayout;
    private RelativeLayout urlLayout;
    public MultiViewRelativeLayout webViewsContainer;
    public  CustomWebView viewInFocus;
    private BookmarkManager bookmarkManager;
    /**
     * User-requested multi-window mode. It only takes effect through getMultiView, which also
     * requires more than one child in the container.
     */
    private boolean multiView = true;
    public PurchaseWebViewFragment purchaseWebViewFragment = null;
    public DashVpnFragment dashVpnFragment = null;
    public  AutoCompleteTextView   urlField;
    private EditText searchField;
    /**
     * Full width of the combined URL/search row, measured the first time either field gains focus
     * and reused afterwards to split the row between the two fields.
     */
    private int urlSearchLayoutWidth;
    private View dashboardBar;
    public View navBar;
    public View lowerNavBar;
    private ProgressBar progressBar;
    /**
     * Set in onResume when the activity was launched by a boot-completed intent and the VPN should
     * be connected; processVPNStateChange then finishes the activity once the VPN reports
     * Connected.
     */
    private Boolean finishOnConnect = false;

    private static final String DASHBOARD_AD_DISMISSED = "DISMISED_AD_VIEW";

    /**
     * Static, so the value survives recreate(); the toggle callback registered in onCreate flips
     * it, and the new instance inflates the other layout.
     */
    private static boolean isSimpleUI = true;
    /**
     * Set by showPurchaseUI and consumed by the next onResume, which opens the purchase fragment
     * and clears it.
     */
    private static boolean show_purchase_ui = false;

    /**
     * Burst state shared by showAdOrLoadIfrequired, which starts a burst, and the finish hook in
     * initAds, which counts ads and decides whether to chain another one.
     */
    private static boolean adBurstMode = false;
    private static int adBurstCount = 0;
    private static long adBurstStart = 0;
    /**
     * Burst time limit in seconds, used when the remote max_ad_burst_duration value is 0.
     */
    private static final int DEFAULT_AD_BURST_DURATION = 20;

    /**
     * Measured lazily from navBar the first time a method needs it, because the view has no
     * measured height while onCreate is running.
     */
    private int navBarHeight;
    /**
     * Completion callback for the current automatic ad. The AdActivity finish hook runs it once
     * and then clears it.
     */
    private static Runnable _onFinishCallback = null;
    /**
     * Ensures initAds registers the finish hook and the background timer only once per process,
     * even when the activity is recreated.
     */
    private static boolean isAdsInited = false;

    private final static String TAG                = "MultiBrowserActivity";

    private static final String CLIENT_CERT_PATH = "/clientCert.der";

    /**
     * Static handle to the current instance, set first thing in onCreate; the static ad helpers
     * and getInstance depend on it being non-null.
     */
    private static MultiBrowserActivity multiBrowserActivity = null;


    /**
     * Defaults; onResume replaces each of these with the matching remote config value when that
     * value is greater than zero.
     */
    private static long VPN_HARD_DISCONNECT_BYTES                     =  500000000L;
    private static long FOREGROUND_AD_SHOW_INTERVAL_SEC               =   120;
    /**
     * One hour expressed in seconds; it is multiplied by 1000 when posted to the handler.
     */
    private static long BACKGROUND_AD_SHOW_INTERVAL_SEC               =  1 * 60 * 60;
    private static long AD_PRELOAD_INTERVAL_SEC                       =   60;
    private static int VPN_AD_SHOW_CRITERIA                              = 3;

    /**
     * True while a background-timer ad is pending or on screen, so the timer cannot stack a second
     * one; the AdActivity finish hook also reads it to decide whether to send the task to the
     * back.
     */
    private static boolean isBackgroundAd = false;
    /**
     * Bound to the main looper so the background timer can be posted from anywhere and still runs
     * on the UI thread.
     */
    private static Handler BackgroundAdShowHandler = new Handler(Looper.getMainLooper());
    /**
     * Periodic task started by initAds. On each tick it may show an ad, and it always reposts
     * itself for the next interval.
     */
    private static Runnable BackgroundAdShowRunnable = new Runnable() {
        @Override
        public void run() {

            ActLicense license = new ActLicense();
            ActAPI.getLicense(license);
            int licenseState =  license.getLicenseState();

            // An ad is attempted only when none is already pending, the VPN is connected, the app
            // may be sponsored and the license state equals 7.
            if (!isBackgroundAd && ActAPI.isVpnConnected() && DashNetApplication.canBeSponsored() && licenseState == 7) {
                isBackgroundAd = true;
                // The callback clears the flag when no ad is shown, or after the ad closes.
                showAdOrLoadIfrequired(false, new Runnable() {
                    @Override
                    public void run() {
                        isBackgroundAd = false;
                    }
                });
            }

            // The repost is unconditional, so the timer keeps running even when the checks above
            // skip an ad; the delay converts seconds to milliseconds, for example 3600 becomes
            // 3600000.
            BackgroundAdShowHandler.postDelayed(BackgroundAdShowRunnable, BACKGROUND_AD_SHOW_INTERVAL_SEC * 1000);
        }
    };

    /**
     * Created empty in invokeCACertInstaller and filled and shown on the UI thread by
     * CACertInstalledChecker.
     */
    AlertDialog CAInstallerDlg;

    /**
     * Receives VPN state updates from DashVpnService. It is created once per instance and handed
     * to the service in onCreate.
     */
    private ResultReceiver vpnServiceResultReceiver = null;
    // Kept in a field because preferences hold their listeners weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Guards installWeltaDexCACert against overlapping install prompts; each branch of
     * onActivityResult that handles a certificate request clears it.
     */
    private boolean certInstallInProgress = false;

    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     * SETTINGS_CHANGED, INSTALL_CACERT_AT_STARTUP, MANUALLY_INSTALL_CERT,
     * SSL_ACCELERATION_ENABLED, VPN_PREPARED and RC_REQUEST each have their own branch there.
     */
    public static final int SETTINGS_CHANGED = 1;
    public static final int SSL_ACCELERATION_ENABLED = 4;
    public static final int INSTALL_CACERT_AT_STARTUP = 2;
    public static final int MANUALLY_INSTALL_CERT = 3;
    public static final int VPN_PREPARED = 5;
    public static final int RC_REQUEST = 10001;
    

    // url and search field key and focus handling
    private class URLFieldKeyListener implements View.OnKeyListener {
        /**
         * Enter in the URL field opens the typed text; openURL receives null, so it reads the text
         * from the field.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                openURL(null);
                consumed = true;
            }
            return consumed;
        }
    };

    private class SearchFieldKeyListener implements View.OnKeyListener {
        /**
         * Enter in the search field runs a search for the field's text; returning true keeps the
         * key from reaching other handlers.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                searchURL();
                consumed = true;
            }
            return consumed;
        }
    };


    private class URLFieldFocusListener implements View.OnFocusChangeListener {
        /**
         * Focus swaps the row's width between the URL and search layouts. The focused field takes
         * the whole row and the other gets width 0, and clear replaces refresh.
         */
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "URLField.onFocusChange hasFocus" + hasFocus + " urlSearchLayout.getMeasuredWidth() " + urlSearchLayoutWidth);
            if (hasFocus) {
                ((ImageButton) findViewById(R.id.clear)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.INVISIBLE);
                searchLayout.getLayoutParams().width = 0;
                // The width is measured only once and then cached, because after the first swap
                // the row's child widths no longer add up to the natural layout.
                if (urlSearchLayoutWidth == 0) {
                    urlSearchLayoutWidth = urlSearchLayout.getMeasuredWidth();
                }
                urlLayout.getLayoutParams().width = urlSearchLayoutWidth;
            } else {
                // Refresh comes back only when the focused page has finished loading; during a
                // load, clear stays so the load can still be stopped.
                if ((viewInFocus != null) && (!viewInFocus.isLoading) )                {
                    ((ImageButton) findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
                    ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
                }
                // Restores the resting split of two thirds for the URL field and one third for
                // search; for example, a 900 px row gives 600 and 300.
                urlLayout.getLayoutParams().width = urlSearchLayoutWidth*2/3;
                searchLayout.getLayoutParams().width = urlSearchLayoutWidth/3;
                urlSearchLayout.requestLayout();
            }
        }
    };

    private class SearchFieldFocusListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "searchField.onFocusChange hasFocus " + hasFocus + " urlSearchLayout.getMeasuredWidth() " + urlSearchLayoutWidth);
            if (hasFocus) {
                ((ImageButton) findViewById(R.id.clear)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.INVISIBLE);
                urlLayout.getLayoutParams().width = 0;
                if (urlSearchLayoutWidth == 0) {
                    urlSearchLayoutWidth = urlSearchLayout.getMeasuredWidth();
                }
                searchLayout.getLayoutParams().width = urlSearchLayoutWidth;
            } else {

                // Same rule as the URL field: during a load the clear button stays visible so the
                // load can still be stopped.
                if ((viewInFocus != null) && (!viewInFocus.isLoading) )                {
                    ((ImageButton) findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
                    ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
                }

                searchLayout.getLayoutParams().width = 0;
                // Integer division, so a 901 px row gives 600 and 300 and leaves one pixel
                // unassigned.
                urlLayout.getLayoutParams().width = urlSearchLayoutWidth*2/3;
                searchLayout.getLayoutParams().width = urlSearchLayoutWidth/3;
                urlSearchLayout.requestLayout();
            }
        }
    };

    /**
     * Makes focusedView the page the chrome reflects. The URL text, clear/refresh buttons and
     * progress change only when the focus actually moves; the back/forward button states are
     * refreshed on every call.
     */
    private void setViewInFocus(CustomWebView focusedView) {
        if (focusedView == null) {
            Log.e("MainActivity", "setViewInFocus NULL focusedView");
        }
        if (viewInFocus != focusedView) {
            viewInFocus = focusedView;
            urlField.setText(viewInFocus.getUrl());
            urlField.dismissDropDown();

            // The per-view progress and isLoading values, kept by the progress and load callbacks,
            // let a background tab's state show again when it regains focus.
            if ((viewInFocus != null) && (viewInFocus.isLoading)) {
                ((ImageButton) findViewById(R.id.clear)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.INVISIBLE);
                progressBar.setProgress(viewInFocus.progress);
            }
            else {
                ((ImageButton) findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
        }

        try {
            // Alpha 255 is fully opaque, while 76 is about 30 percent of 255 and dims a button
            // that has no history in that direction.
            if (viewInFocus != null && viewInFocus.canGoBack() ) {
                leftButton.setAlpha(255);
            } else {
                leftButton.setAlpha(76);
            }

            if (viewInFocus != null && viewInFocus.canGoForward() ) {
                rightButton.setAlpha(255);
            } else {
                rightButton.setAlpha(76);
            }
        } catch (Exception e){
            Log.e("setviewInFocus", "exception on setImageAlpha " + e.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addNewView(String url) {
        Log.d(TAG, "addNewView " + url);
        if (url == null) {
            url = home;
        }
        CustomWebView webview = webViewsContainer.addWebView(this);
        // The container returns null when it will not accept another view; the call is then only
        // logged and the current focus is unchanged.
        if (webview == null) {
            Log.e("MainActivity", "addNewView cannot add more views");
        } else {
            webview.setOnTouchListener(new CustomWebViewTouchManager(this, webview.getContext()));
            setViewInFocus(webview);
            webview.loadUrl(url);

            Log.d(TAG, "Returned Webview is " + webview.toString());
        }
    }


    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Stored before anything else, because AdManager.init and the static ad helpers read this
        // field.
        multiBrowserActivity = this;
        if (!DashNetApplication.isEnterprise() &&
                DashNetApplication.canBeSponsored())
        {
            AdManager.init(multiBrowserActivity);
        }

        // preload the AsyncTask class
        try {
            // Touching AsyncTask here runs its static initialization on the UI thread, before the
            // background startup thread or the certificate checker might load it first.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignore failure to load/initialize android.os.AsyncTask
        }



        // Product code "ADN" selects the full browser UI and never initialises ads here; other
        // products keep the simple UI and set up ads only when sponsoring is allowed.
        if (DashNetApplication.getProductCode().equals("ADN")) {
            isSimpleUI = false;
        }
        else if (DashNetApplication.canBeSponsored())
        {
            initAds();
        }

        // On first run the preference is absent, so update alerts are enabled and the preference
        // is written as enabled; later runs register the alert handler only while the user keeps
        // it on.
        if (!DashNetApplication.prefs().contains("pref_check_for_update") || DashNetApplication.isCheckUpdateEnabled()) {
            DashNetApplication.setNotifyUpdateEnabled(true);
            ActAPI.setNewReleaseAlertHandler(LocalStatsService.getInstance());
            if (!DashNetApplication.prefs().contains("pref_check_for_update")) {
                DashNetApplication.setCheckUpdateEnabled(true);
            }
        }
        // LocalStatsService receives stats, generic alerts and engine events from the native layer
        // for the whole app, so these handlers are registered on every creation.
        ActAPI.setStatsUpdateHandler(LocalStatsService.getInstance());
        ActAPI.setGenericAlertHandler(LocalStatsService.getInstance());
        ActAPI.setActEventHandler(LocalStatsService.getInstance());

        // Native engine and remote config setup run off the UI thread. Each part is guarded by an
        // "is inited" check, so recreating the activity does not repeat it.
        Thread startup = new Thread() {
            public void run() {
                if (!ActAPI.actIsInited()) {
                    // The argument is 1 for the "ADE" product code and 0 otherwise. The device id
                    // is set before init, which receives the data directory.
                    ActAPI.actPrepare(DashNetApplication.getProductCode().equals("ADE") ? 1 : 0);
                    ActAPI.actSetDeviceId(DashProxyService.getCodecId());
                    ActAPI.init(DashNetApplication.dataDir());
                }
                if (!AppConfig.isInited())
                {
                    ActConfig m_config = new ActConfig();
                    ActAPI.getActConfig(m_config);
                    // AppConfig needs the codec id read back from the engine config, so it is set
                    // up after the engine and not before.
                    AppConfig.init(multiBrowserActivity, m_config.codecID);
                    AppConfig.refreshAppConfig(getApplicationContext());
                    if (DashNetApplication.canBeSponsored()) DashNetApplication.getInstance().scheduleUsageCheck();
                }

                // The proxy service is started only after engine and config setup on this thread
                // have finished.
                startService(new Intent(multiBrowserActivity, DashProxyService.class));
            }
        };
        startup.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (vpnServiceResultReceiver == null) {
                // Built with a null handler, so onReceiveResult runs on whichever thread the
                // service sends from; the UI work is posted to the UI thread below.
                vpnServiceResultReceiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {

                        Log.d(TAG, "onReceiveResult " + resultCode + " " + resultData.getString("state"));
                        if (resultData.getString("IPAddress") != null) {
                            Log.d(TAG, "resultData " + resultData.getString("IPAddress"));
                            try {
                                // Builds a readable place name from the JSON fields, joined by ",
                                // ", for example city Paris, region IDF and country FR give
                                // "Paris, IDF, FR"; with none of them the IP is used. getString
                                // throws for a missing key, and that exception is caught below.
                                JSONObject netInfoJSON = new JSONObject(resultData.getString("IPAddress"));
                                String mServerAddress = "";
                                if (netInfoJSON.getString("city") != null) {
                                    mServerAddress = netInfoJSON.getString("city");
                                }
                                if (netInfoJSON.getString("region_code") != null) {
                                    if (!mServerAddress.isEmpty()) {
                                        mServerAddress += ", ";
                                    }
                                    mServerAddress += netInfoJSON.getString("region_code");
                                }
                                if (netInfoJSON.getString("country_code") != null) {
                                    if (!mServerAddress.isEmpty()) {
                                        mServerAddress += ", ";
                                    }
                                    mServerAddress += netInfoJSON.getString("country_code");
                                }

                                if (mServerAddress.isEmpty()) {
                                    mServerAddress = netInfoJSON.getString("ip");
                                }


                            } catch (JSONException ex) {
                                String result = resultData.getString("IPAddress");
                            }
                        }

                        // Label and fragment updates touch views, so they are posted to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processVPNStateChange();
                                if (dashVpnFragment != null) {
                                    dashVpnFragment.setVPNStateLabels();
                                }

                            }
                        });
                    }
                };
            }
            // The receiver is registered statically on the VPN service, so state changes reach
            // whichever instance created it.
            DashVpnService.setVpnServiceResultReceiver(vpnServiceResultReceiver);

            // The messaging registration service is started only when Play Services is usable;
            // checkPlayServices may show a resolution dialog or finish the activity.
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }

        if (!DashNetApplication.isEnterprise()) {
            try {
                // Fetching the tracker creates it ahead of the onStart analytics report; failures
                // are logged and ignored.
                DashNetApplication application = (DashNetApplication) getApplication();
                application.getTracker(DashNetApplication.TrackerName.APP_TRACKER);
            } catch (Exception ex) {
                Log.e(TAG, "getTracker Exception " + ex.getMessage());
            }
        }

        // The flag is added on every creation, so the first time the container becomes ready the
        // purchase fragment is opened ahead of the other start options.
        getIntent().putExtra("StartWithPurchase", true);

        // Lets the purchase fragment switch between the simple and full UI. The static flag is
        // flipped and the activity is recreated, and the new instance inflates the other layout;
        // below Honeycomb only the flag changes.
        PurchaseWebViewFragment.toggleUIModeCallback(new Runnable(){
            @SuppressLint("NewApi")
            @Override
            public void run() {

                isSimpleUI = !isSimpleUI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    recreate();
                }
            }
        });


        // The simple UI uses a translucent theme, follows the sensor orientation, and uses the
        // purchase fragment declared in its layout as its only content.
        if (isSimpleUI) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            setContentView(R.layout.multi_browser_simple_ui_activity);
            purchaseWebViewFragment = (PurchaseWebViewFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.dashboard_fragment);
        }
        else {
            // The full UI loads region info, the license and updated config before its layout is
            // built.
            ActRegionsInfo.getInstance().loadRegionInfo();
            FeatureLicenseManager.getInstance(this).getLicense();
            ActAPI.updateConfig();

            setTheme(R.style.BrowserTheme);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Display display = this.getWindowManager().getDefaultDisplay();

            // The split layout, with a second navigation row, is used when the display is narrower
            // than 801 px or when the split_navbar preference is on (default true); only a wide
            // display with the preference off gets the single bar.
            if ((display.getWidth() < 801) || DashNetApplication.prefs().getBoolean("split_navbar", true)) {
                setContentView(R.layout.multi_browser_with_split_navbar);
                lowerNavBar = findViewById(R.id.lowerNavBar);
                lowerNavBar.setFocusable(false);
                ViewGroup.LayoutParams params = lowerNavBar.getLayoutParams();
                Log.d(TAG, "onCreate lowerNavBar height " + params.height + " width " + params.width);
                Log.d(TAG, "onCreate lowerNavBar top " + lowerNavBar.getTop() + " left " + lowerNavBar.getLeft() + " bottom " + lowerNavBar.getBottom() + " right " + lowerNavBar.getRight());
            }
            else {
                setContentView(R.layout.multi_browser_with_navbar);
            }

            // The nav bar is drawn above the web views and cannot take focus, so key focus stays
            // with the page or the text fields.
            navBar = findViewById(R.id.navBar);
            navBar.bringToFront();
            navBar.setFocusable(false);
            ViewGroup.LayoutParams param = navBar.getLayoutParams();
            Log.d(TAG, "onCreate navBar height " + param.height + " width " + param.width);
            Log.d(TAG, "onCreate navBar top " + navBar.getTop() + " left " + navBar.getLeft() + " bottom " + navBar.getBottom() + " right " + navBar.getRight());
            searchLayout = (RelativeLayout)findViewById(R.id.searchLayout);
            urlLayout = (RelativeLayout)findViewById(R.id.urlLayout);
            urlSearchLayout = (LinearLayout) findViewById(R.id.urlSearchLayout);

            // webViewsContainer holds all CustomWebViews and lays them out
            webViewsContainer = (MultiViewRelativeLayout) findViewById(R.id.multiviewrelativelayout);
            // The container reports through this listener when it can take web views, which is
            // when saved tabs are restored.
            webViewsContainer.setWebRelativeLayoutEventListener(this);

            plusButton = (ImageButton) findViewById(R.id.plusButton);
            searchButton = (ImageButton) findViewById(R.id.searchButton);
            searchButton.setOnClickListener(this);
            windowsButton = (ImageButton) findViewById(R.id.windowsButton);
            windowsButton.setOnClickListener(this);
            rightButton = (ImageButton) findViewById(R.id.rightButton);
            rightButton.setOnClickListener(this);
            leftButton = (ImageButton) findViewById(R.id.leftButton);
            leftButton.setOnClickListener(this);
            plusButton.setOnClickListener(this);

            // One BookmarkManager handles both the bookmark list button and the add-bookmark
            // button.
            bookmarkManager = new BookmarkManager(this);
            if (bookmarkManager != null) {
                findViewById(R.id.bookmarkButton).setOnClickListener(bookmarkManager);
                findViewById(R.id.bookmarkButton).setLongClickable(false);
                findViewById(R.id.bookmarkButton).setClickable(true);
            }
            findViewById(R.id.addBookmarkButton).setOnClickListener(bookmarkManager);
            findViewById(R.id.addBookmarkButton).setLongClickable(false);
            findViewById(R.id.addBookmarkButton).setClickable(true);

            dashboardBar = findViewById(R.id.dashboardNavBar);
            ImageButton speedyDButton = (ImageButton) findViewById(R.id.speedyDButton);
            speedyDButton.setOnClickListener(this);
            speedyDButton.setLongClickable(false);
            speedyDButton.setClickable(true);

            ((ImageButton) findViewById(R.id.clear)).setOnClickListener(this);
            ((ImageButton) findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
            ((ImageButton) findViewById(R.id.refresh)).setOnClickListener(this);
            ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
            urlField = (AutoCompleteTextView) findViewById(R.id.urlField);
            // URL history supplies the drop-down suggestions as the user types.
            urlField.setAdapter(URLHistory.getInstance());
            searchField = (EditText) findViewById(R.id.searchField);
            urlField.setOnKeyListener(new URLFieldKeyListener());
            urlField.setOnFocusChangeListener(new URLFieldFocusListener());
            searchField.setOnKeyListener(new SearchFieldKeyListener());
            searchField.setOnFocusChangeListener(new SearchFieldFocusListener());

            // The progress bar sits over the URL field, so tapping it focuses the URL field and
            // opens the keyboard (see onClick); tapping the search layout does the same for
            // search.
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setOnClickListener(this);
            searchLayout.setOnClickListener(this);

            (findViewById(R.id.closeButtonDashboard)).setOnClickListener(this);
            (findViewById(R.id.closeButtonDashboard)).setLongClickable(false);
            (findViewById(R.id.closeButtonDashboard)).setClickable(true);

            ((ImageButton) findViewById(R.id.speedTestButton)).setOnClickListener(this);
            ((ImageButton) findViewById(R.id.settingsButton)).setOnClickListener(this);

            ImageButton purchaseButton = (ImageButton) findViewById(R.id.purchaseButton);
            purchaseButton.setOnClickListener(this);
            purchaseButton.setImageResource(R.drawable.speedy_d_button);

            vpnButton = (ImageButton) findViewById(R.id.vpnButton);
            vpnButton.setOnClickListener(this);
            vpnLabel = (TextView) findViewById(R.id.vpnLabel);
            vpnLabel.setOnClickListener(this);

            // Sets the VPN label and icon to the service's current state before the first callback
            // arrives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                processVPNStateChange();
            }
        }

        LocalStatsService.getInstance().registerStatsListener(this);

        // When the clear-cache preference turns true, the focused web view clears its cache,
        // including disk files; other keys are only logged.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("pref_key_clear_cache") && prefs.getBoolean(key, false)
                         && viewInFocus != null) {
                    viewInFocus.clearCache(true);
                    Log.e(TAG, "clearCache");
                }
                else
                {
                     Log.e(TAG, key);
                }
            }
        };
        DashNetApplication.prefs().registerOnSharedPreferenceChangeListener(prefsListener);

        // Either setting asks for a check of the CA certificate in the background; the dialog then
        // reports back with INSTALL_CACERT_AT_STARTUP.
        if (DashNetApplication.isCaCertCheckEnabled() || DashNetApplication.isSSLAccelerationEnabled()) {
            invokeCACertInstaller(INSTALL_CACERT_AT_STARTUP);
        }
    }


    /**
     * Only the full UI has these dashboard views, so the simple UI skips this.
     */
    public void hideShowDashboardButtons(int visibility)
    {
        if (!isSimpleUI) {

            (findViewById(R.id.closeButtonDashboard)).setVisibility(visibility);
            ((ImageButton) findViewById(R.id.speedTestButton)).setVisibility(visibility);
            (findViewById(R.id.speedTestLabel)).setVisibility(visibility);

            ((ImageButton) findViewById(R.id.settingsButton)).setVisibility(visibility);

            ((ImageButton) findViewById(R.id.vpnButton)).setVisibility(visibility);
            (findViewById(R.id.vpnLabel)).setVisibility(visibility);
        }
    }
    
    @SuppressLint("NewApi")
	public void invokeCACertInstaller(int requestCode) {
    	CAInstallerDlg = new AlertDialog.Builder(this).create();
    	CAInstallerDlg.setCancelable(false);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	    new CACertInstalledChecker(requestCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    	else {
    	    new CACertInstalledChecker(requestCode).execute();
    	}
    }

    /**
     * A single remaining view always counts as single-view mode, even when multiView is still
     * true.
     */
    public boolean getMultiView() {
        return multiView && webViewsContainer.getChildCount() > 1;
    }


    /**
     * A null url means "use what the user typed". A supplied url is shown as the field's hint
     * until the page finishes loading, and the page-finished callback then copies the real URL
     * into the text.
     */
    public void openURL( String url ){


        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
        }

        if ( !LocalStatsService.getInstance().isAvailable()) {
        }

        Log.d(TAG, "opening " + url + " hint " + urlField.getHint() + " urlField " + urlField.getText());
        // A web view is created when none is focused. addNewView with null loads the home page
        // first, and then the requested URL replaces it.
        if (viewInFocus == null) {
            Log.e(TAG, "openURL viewInFocus null adding new");
            addNewView(null);
        }
        viewInFocus.requestFocusFromTouch();

        if ( url == null ){
            url = urlField.getText().toString();
        }
        else
        {
            urlField.setHint(url);
        }

        if ( url.length() > 0 ){
            if( !url.contains(":") ){
                url = "http://" + url;
            }
            Log.d("browser", "browser is " + viewInFocus.toString());
            viewInFocus.stopLoading();
            // The new URL is added to the autocomplete history, and the container saves all open
            // URLs so they can be restored the next time it becomes ready.
            viewInFocus.loadUrl(url);
            URLHistory.getInstance().addUrlToHistory(url);
            webViewsContainer.saveURLs(this);
        }

    }

    public void searchURL() {
        // Uri.encode percent-encodes the query, so "a b" becomes "a%20b" in the search URL.
        String url = "https://www.google.com/search?q=" + Uri.encode(searchField.getText().toString());
        openURL(url);
    }

    // called when the container is ready to receive web views
    @Override
    public void WebRelativeLayoutReadyForNewWebViews() {
        if (  webViewsContainer.numWebViews() == 0 ){
            
            String urls[] = webViewsContainer.loadLastURLs(this);
            if(  urls.length != 0 ){
                for( int i=0; i < urls .length ; i++ ){
                    addNewView( urls[i] );
                }
            }
            else
            {
                addNewView( DashNetApplication.getInstance().getString(R.string.default_url));
            }
            Intent i = getIntent();
            if (i != null) {
                Bundle b = i.getExtras();
                // Checked in this order: purchase, savings, speed test, browser, VPN. Only the
                // first extra present is handled on this call.
                if ((b != null) && b.containsKey("StartWithPurchase")) {
                    if (purchaseWebViewFragment == null) {
                        purchaseWebViewFragment = new PurchaseWebViewFragment();
                    }
                    getIntent().removeExtra("StartWithPurchase");
                    showFragment(purchaseWebViewFragment);
                } else if ((b != null) && b.containsKey("StartWithSavings")) {
                    getIntent().removeExtra("StartWithSavings");
                    SavingsFragment savingsFragment = new SavingsFragment();
                    showFragment(savingsFragment);
                } else if ((b != null) && b.containsKey("StartWithSpeedTest")) {
                    getIntent().removeExtra("StartWithSpeedTest");
                    SpeedTestFragment speedTestFragment = new SpeedTestFragment();
                    showFragment(speedTestFragment);
                } else if ((b != null) && b.containsKey("StartWithBrowser")) {
                    getIntent().removeExtra("StartWithBrowser");
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && b != null) {
                    try {
                        if (b.containsKey("StartWithVPN")) {
                            if (dashVpnFragment == null) {
                                dashVpnFragment = new DashVpnFragment();
                            }
                            showFragment(dashVpnFragment);
                        }
                    } catch (Error er) {
                        Log.e(TAG, "onResume " +  er.getMessage());
                    }
                }
                // The VPN extra is removed here, outside the chain, so it is cleared even when an
                // earlier extra was the one handled.
                if ((b != null) && b.containsKey("StartWithVPN")) {
                    getIntent().removeExtra("StartWithVPN");
                }
            }

        }

    }

    @Override
    public void setAdView(Activity activity) {
        activity.setContentView(R.layout.ad_show_activity);
    }

    @Override
    public void setDefaultAdView(Activity activity) {
        activity.setContentView(R.layout.failback_ad);
    }

    @Override
    public void handlePurchase() {
        showPurchaseUI();
    }

    @Override
    public void hideProgress(Activity activity) {
        activity.findViewById(R.id.optimizingAnimationLayout).setVisibility(View.GONE);
    }

    @Override
    public void showOptionToBuy(Activity activity) {
        activity.findViewById(R.id.optimizingAnimationLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.buyNowLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public String getDefaultAdAppStoreURI() {
        // Fixed store page used as the default ad's target.
        return "https://play.google.com/store/apps/details?id=org.freevpn";
    }

    @Override
    public String getMoPubAdUnitId() {
        return getApplicationContext().getString(R.string.mopub_ad_unit_id);
    }

    @Override
    public String getAdMobAdUnitId() {
        return getApplicationContext().getString(R.string.admob_ad_unit_id);
    }

    @Override
    public String getAdinCubeAdUnitId() {
        return getApplicationContext().getString(R.string.adincube_ad_unit_id);
    }

    @Override
    public String getFacebookAdUnitId() {
        return getApplicationContext().getString(R.string.fb_ad_unit_id);
    }

    @Override
    public String getAppodealAdUnitId() {
        return getApplicationContext().getString(R.string.appodeal_ad_unit_id);
    }

    public static void showPurchaseUI() {
        // Only records the request; the purchase fragment opens in the next onResume, and only for
        // products other than "ADN".
        show_purchase_ui = true;
    }

    // a webview received focus
    @Override
    public void CustomWebViewFocusEvent(CustomWebView view) {
        // Gaining touch focus makes a web view the one the chrome tracks.
        setViewInFocus(view);
    }

    // intercept swipes made on the webviews
    @Override
    public void CustomWebViewSwipeUpEvent(CustomWebView view) {
        if (!getMultiView() && navBar.getVisibility() == View.VISIBLE)
        {
            if (navBarHeight == 0) {
                navBarHeight = navBar.getMeasuredHeight();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DashNetApplication.prefs().getBoolean("animations",false)) {
                Animation slideUp = new TranslateAnimation(0, 0, 0, -navBarHeight);
                slideUp.setDuration(duration);

                // Stretch factor that makes the container fill the bar's space; for example a 1000
                // px container with a 100 px bar gives (1000 + 100) / 1000 = 1.1.
                float scaleY = ((float)webViewsContainer.getMeasuredHeight() + (float)navBarHeight) / (float)webViewsContainer.getMeasuredHeight();

                Log.i(TAG, "CustomWebViewSwipeUpEvent scaleY " + scaleY + " this.webViewsContainer.getLayoutParams().height " + webViewsContainer.getMeasuredHeight());

                AnimationSet expandSlideUp = new AnimationSet(true);
                Animation expandUp = new ScaleAnimation(1.0f, 1.0f, 1.0f, scaleY);

                expandSlideUp.addAnimation(slideUp);
                expandSlideUp.addAnimation(expandUp);

                // The animation does not keep its final frame, so hideNavBar at the end has to lay
                // the views out in their final positions.
                expandSlideUp.setFillAfter(false);
                expandSlideUp.setDuration(slideUp.getDuration());
                expandSlideUp.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    @SuppressLint("NewApi")
                    public void onAnimationEnd(Animation animation) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            Log.i(TAG, "onAnimationEnd Y" + navBar.getX() + " " + webViewsContainer.getX() + " " + (viewInFocus != null ? viewInFocus.getX() : "Unknown"));
                        }

                        hideNavBar();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}

                });

                webViewsContainer.startAnimation(expandSlideUp);
                navBar.startAnimation(slideUp);
            }
            else {
                hideNavBar();
            }
            Log.i(TAG, "CustomWebViewSwipeUpEvent");
        }

    }

    // intercept swipes made on the webviews
    @Override
    public void CustomWebViewSwipeDownEvent(CustomWebView view){
        // A swipe down shows the bar again only in single-view mode and only while it is hidden,
        // with a slide-down animation when the preference allows.
        if ((getMultiView() == false)) {
            Log.i(TAG, "CustomWebViewSwipeDownEvent");
            ViewGroup.LayoutParams layoutParams = navBar.getLayoutParams();
            if (navBar.getVisibility() == View.INVISIBLE) {
                navBar.setVisibility(View.VISIBLE);
                navBar.bringToFront();
                Log.d(TAG, "CustomWebViewSwipeDownEvent height " + layoutParams.height);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DashNetApplication.prefs().getBoolean("animations",false)) {
                    // Starts one bar height above its resting place; navBarHeight was measured
                    // when the bar was hidden.
                    Animation slideDown = new TranslateAnimation(0, 0, -navBarHeight, 0);
                    slideDown.setAnimationListener(new Animation.AnimationListener(){

                        @Override
                        @SuppressLint("NewApi")
                        public void onAnimationEnd(Animation animation) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Log.i(TAG, "onAnimationEnd Y" + navBar.getX() + " " + webViewsContainer.getX() + " " + (viewInFocus != null ? viewInFocus.getX() : "Unknown") + " " + navBar.getMeasuredHeight() + " " + navBarHeight + " " + navBar.getMeasuredWidth());
                            }

                            showNavBar();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationStart(Animation animation) {}

                    });

                    slideDown.setDuration(duration);
                    // The final frame is kept until showNavBar lays the bar out in place.
                    slideDown.setFillAfter(true);

                    navBar.startAnimation(slideDown);
                    // The same animation instance is started on both views, so they slide down
                    // together.
                    webViewsContainer.startAnimation(slideDown);
                }
                else {
                    showNavBar();
                }
            }

        }
    }

    /**
     * Hides both navigation rows and the dashboard bar, moves the nav bar's frame one bar height
     * above the top, and lays the container and focused view out over the full root view.
     */
    private void hideNavBar() {
        Log.d(TAG, "hideNavBar");

        // The height is captured here as a fallback, for when neither swipe handler measured it
        // first.
        if (navBarHeight == 0) {
            navBarHeight = navBar.getMeasuredHeight();
        }
        navBar.setVisibility(View.INVISIBLE);
        dashboardBar.setVisibility(View.INVISIBLE);
        navBar.layout(0, -navBarHeight, navBar.getWidth(), 0);
        if (lowerNavBar != null) {
            lowerNavBar.setVisibility(View.INVISIBLE);
        }
        webViewsContainer.layout(0, 0, webViewsContainer.getRootView().getWidth(),  webViewsContainer.getRootView().getMeasuredHeight());
        if (viewInFocus != null) {
            viewInFocus.layout(0, 0, webViewsContainer.getRootView().getWidth(), webViewsContainer.getRootView().getHeight());
        }
    }

    /**
     * Lays the nav bar out at the top and restacks the views: container, then the lower nav row,
     * then the main nav bar on top. The dashboard bar is hidden.
     */
    private void showNavBar() {
        Log.d(TAG, "showNavBar");

        if (navBarHeight == 0) {
            navBarHeight = navBar.getMeasuredHeight();
        }
        navBar.layout(0, 0, navBar.getWidth(), navBarHeight);
        webViewsContainer.bringToFront();
        if (lowerNavBar != null) {
            lowerNavBar.setVisibility(View.VISIBLE);
            lowerNavBar.bringToFront();
        }
        navBar.setVisibility(View.VISIBLE);
        navBar.bringToFront();
        dashboardBar.setVisibility(View.INVISIBLE);
        navBar.requestLayout();
    }

    // react to two finger multitouch gestures for cycling between webviews
    @Override
    public void CustomWebViewTwoFingerEvent(CustomWebView view, Gesture gesture) {
        // switch focused view to previous or next webview
        switch (gesture) {
            case LEFT:
                if ((getMultiView() == false) && viewInFocus != null) {
                    viewInFocus.setVisibility(View.INVISIBLE);
                    CustomWebView previousView = webViewsContainer.previousWebView(viewInFocus);
                    setViewInFocus(previousView);
                    viewInFocus.setVisibility(View.VISIBLE);
                    webViewsContainer.computeLayout();
                    webViewsContainer.zoom(!getMultiView(), viewInFocus);
                    showNavBar();
                    Log.i(TAG, "CustomWebViewTwoFingerSwipeLeft numWebViews " + webViewsContainer.numWebViews() + " childCount " + webViewsContainer.getChildCount());
                }
                break;
            case RIGHT:
                if ((getMultiView() == false) && viewInFocus != null){
                    viewInFocus.setVisibility(View.INVISIBLE);
                    CustomWebView nextView = webViewsContainer.nextWebView(viewInFocus);
                    setViewInFocus(nextView);
                    viewInFocus.setVisibility(View.VISIBLE);
                    webViewsContainer.computeLayout();
                    webViewsContainer.zoom(!getMultiView(), viewInFocus);
                    showNavBar();
                    Log.i(TAG, "CustomWebViewTwoFingerSwipeRight numWebViews " + webViewsContainer.numWebViews() + " childCount " + webViewsContainer.getChildCount());
                }
                break;
            default:
                break;
        }

    }

    // intercept pinch zooms made on the webviews
    @Override
    public void CustomWebViewZoomEvent(CustomWebView view){
        // A pinch in multi-view mode switches to single view on the focused page, and the plus and
        // windows icons change to show that mode.
        if (getMultiView() && viewInFocus != null) {
            multiView = false;
            plusButton.setImageResource(R.drawable.minus_button);
            windowsButton.setImageResource(R.drawable.single_button);
            webViewsContainer.zoom(!getMultiView(), viewInFocus);
        }
    }

    // detect and handle webview completed loading
    @Override
    public void CustomWebViewPageFinishedLoading(WebView view, String url) {
        ((CustomWebView)view).progress = 0;
        if (viewInFocus == view ){

            Log.d(TAG, "CustomWebViewPageFinishedLoading " + url + " urlField " + urlField.getText() + " hint " + urlField.getHint());

            // A hint means openURL or the page-started callback put a pending URL there; the final
            // URL, after any redirects, now replaces it as text.
            if (urlField.getHint() != null ) {
                urlField.setText(view.getUrl() );
                urlField.setHint(null);
            }

            ((ImageButton)findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
            ((ImageButton)findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            try {
                if (viewInFocus != null && viewInFocus.canGoBack()) {
                    leftButton.setAlpha(255);
                } else {
                    leftButton.setAlpha(76);
                }

                if (viewInFocus != null && viewInFocus.canGoForward()) {
                    rightButton.setAlpha(255);
                } else {
                    rightButton.setAlpha(76);
                }
            } catch (Exception e) {
                Log.e("setviewInFocus", "exception on setImageAlpha " + e.getMessage());
            }
            // With the reload_test preference on, each finished page is loaded again in a loop;
            // about:blank is skipped so a blank page does not reload.
            if (DashNetApplication.prefs().getBoolean("reload_test", false) && !url.contains("about:blank")) {
                openURL(url);
            }

        }
    }

    // detect and handle webview started loading
    @Override
    public void CustomWebViewPageStartedLoading(WebView view, String url) {
        // For the focused view, the new URL is shown as a hint with the text cleared, and the nav
        // bar is brought back unless the dashboard bar is showing.
        if (viewInFocus == view ){
            Log.d(TAG, "CustomWebViewPageStartedLoading " + url + " urlField " + urlField.getText() + " hint " + urlField.getHint());
            urlField.setText(null);
            urlField.setHint(url);
            if (!dashboardBar.isShown()) {
                showNavBar();
            }
            ((ImageButton)findViewById(R.id.clear)).setVisibility(View.VISIBLE);
            ((ImageButton)findViewById(R.id.refresh)).setVisibility(View.INVISIBLE);
            // Resets the page-load counters in the stats service so its figures describe the new
            // page.
            LocalStatsService.getInstance().reset(LocalStatsService.getInstance().pageLoadBase);
        }
    }

    // detect and handle webview loading
    @Override
    public void CustomWebViewOnLoad(WebView view, String url){
        if (viewInFocus == view ){
            ((ImageButton)findViewById(R.id.clear)).setVisibility(View.VISIBLE);
            ((ImageButton)findViewById(R.id.refresh)).setVisibility(View.INVISIBLE);
        }
    }

    // update progress bar with increase in page content downloaded as page loads
    @Override
    public void CustomWebViewOnProgress(WebView view, int newProgress) {
        // Values below 100 are shown as they come. At 100 the bar is reset and refresh replaces
        // clear, just as when a page finishes.
        if (viewInFocus == view) {
            if (newProgress < 100) {
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setProgress(0);
                ((ImageButton) findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
            }
        }
        ((CustomWebView) view).progress = newProgress;
    }

    @Override
    public void CustomWebViewOnReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (viewInFocus == view) {
            Log.e(TAG, "CustomWebViewOnReceivedError " + failingUrl + " " + description);
            ((ImageButton)findViewById(R.id.clear)).setVisibility(View.INVISIBLE);
            ((ImageButton)findViewById(R.id.refresh)).setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }
        ((CustomWebView) view).progress = 0;
    }


    // handle the back button press (pops the fragment back stack if any)
    @Override
    public void onBackPressed() {

        // In the simple UI, back goes to the purchase fragment. dashboardBar exists only in the
        // full UI, so there the activity's own back handling never runs.
        if (isSimpleUI && purchaseWebViewFragment != null)
        {
            purchaseWebViewFragment.backBtnTap();
        }
        if(dashboardBar != null) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // An empty back stack means default back handling; otherwise every entry is popped,
            // counting down from the size read at the start, and the browser chrome comes back.
            if (count == 0) {
                super.onBackPressed();
            } else {
                while (count-- > 0) {
                    Log.d(TAG, "popBackStack count " + getSupportFragmentManager().getBackStackEntryCount());
                    getSupportFragmentManager().popBackStack();
                }
                showNavBar();
            }
        }
    }

    @SuppressLint("NewApi")
	public synchronized void installWeltaDexCACert(int requestCode) {
    	Log.i(TAG, "Requested to install certificate:" + certInstallInProgress);
        
    	certInstallInProgress = certInstallInProgress ? false : true;
        
        if (certInstallInProgress == true) {
            try {
                byte[] clientCert = readCertFile();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // A null result from readCertFile means the file could not be read; nothing is
                    // launched then, and the flag stays set.
                    if (clientCert != null) {

                        Intent installIntent = KeyChain.createInstallIntent();
                        installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, clientCert);
                        installIntent.putExtra(KeyChain.EXTRA_NAME, "Examplesoft CA");
                        startActivityForResult(installIntent, requestCode);
                    }
                } else {
                    Toast t = Toast.makeText(this, "Sorry, Cert install is not available for this Android Version", Toast.LENGTH_LONG);
                    ((TextView)((LinearLayout)t.getView()).getChildAt(0)).setTextSize(30);
                    t.show();
                }
            } catch (Exception ioe) {
				ioe.printStackTrace();
				certInstallInProgress = false;
			}
        }
		
	}
    
    /**
     * Reads the certificate file from the data directory into a buffer sized by available(). Any
     * exception gives null instead of partial data.
     */
    private byte[] readCertFile() {
        byte []readBuffer = null;
        try{
        	InputStream f = null;
            f = new FileInputStream(DashNetApplication.dataDir() + "/selfCert.pem");
            readBuffer = new byte[f.available()];
			f.read(readBuffer);
			f.close();
			f = null;
        }
        catch(Exception ex){
            ex.printStackTrace();
            readBuffer = null;
        }
        return readBuffer;
    }
    
	  /**
	   * True only when the file at CLIENT_CERT_PATH exists in the data directory; any exception
	   * also gives false.
	   */
	  public boolean isWeltadexCACertGenerated() {
    	  boolean retVal = false;
          try
          {
              File f = new File(DashNetApplication.dataDir() + CLIENT_CERT_PATH);
			  if (f.exists()) {
                  retVal = true;
              }
          }
          catch(Exception ex)
          {
              ex.printStackTrace();
          }
          return retVal;
		
	}

	@SuppressLint("DefaultLocale")
	public boolean isWeltaDexCACertInstalled() {
        boolean retVal = false;
        try
        {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                ks.load(null,null);
                // Instantiate CertPathValidator and PKIXParameters objects
                CertificateFactory cf = CertificateFactory
                            .getInstance("X.509");
                List<Certificate> mylist = new ArrayList<Certificate>();

                FileInputStream in = null;
                in = new FileInputStream(DashNetApplication.dataDir() + CLIENT_CERT_PATH);
                    Certificate cert =  cf
                            .generateCertificate(in);

                    mylist.add(cert);
                CertPath cp = cf.generateCertPath(mylist);

                PKIXParameters params = new PKIXParameters(ks);
                params.setRevocationEnabled(false);
                CertPathValidator cpv = CertPathValidator
                            .getInstance(CertPathValidator
                                    .getDefaultType());

                try {
                    cpv.validate(cp, params);
                    retVal = true;
                }  catch (CertPathValidatorException ignore) {
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to the purchase fragment first, and then to the base class so
        // fragment-started requests are also delivered.
        if(requestCode == RC_REQUEST){
            if(purchaseWebViewFragment != null){
                purchaseWebViewFragment.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode == SETTINGS_CHANGED) {
            // An accepted settings screen restarts the proxy service so it picks up the new
            // settings.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, DashProxyService.class);
                intent.setAction("ACTION_RESTART_SERVICE");
                startService(intent);
            }
        }
        else if(requestCode == INSTALL_CACERT_AT_STARTUP) {

            // The startup install's result sets both the installed and the SSL acceleration
            // preferences, and the engine's SSL acceleration follows: on for RESULT_OK, off for
            // anything else.
            DashNetApplication.setCaCertInstalled((resultCode == Activity.RESULT_OK) ? true : false);
            DashNetApplication.setSSLAccelerationEnabled((resultCode == Activity.RESULT_OK) ? true : false);
            if (resultCode == Activity.RESULT_OK) {
                ActAPI.setSSLAcceleration(true);
            } else {
                ActAPI.setSSLAcceleration(false);
            }
            certInstallInProgress = false;
        } else if(requestCode == MANUALLY_INSTALL_CERT) {
			certInstallInProgress = false;
		} else if(requestCode == SSL_ACCELERATION_ENABLED) {
            // When SSL acceleration was turned on from settings, success reloads the full engine
            // config; failure turns acceleration off in both the preferences and the engine.
            certInstallInProgress = false;
			DashNetApplication.setCaCertInstalled((resultCode == Activity.RESULT_OK) ? true : false);
            if (resultCode == Activity.RESULT_OK) {
                ActConfig config = DashProxyService.loadConfig();
                ActAPI.setActConfig(config);
            } else {
                DashNetApplication.setSSLAccelerationEnabled(false);
                ActAPI.setSSLAcceleration(false);
            }
        }
        else if (requestCode == VPN_PREPARED) {
            Log.e(TAG, "VPN Prepared, result code:" + resultCode);
            // VPN_PREPARED comes back from the system's VPN consent screen; the service is started
            // only when the user accepted.
            if (resultCode == RESULT_OK) {
                DashVpnService.startVPN();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        if (!DashNetApplication.isEnterprise()) {
            try {
                GoogleAnalytics.getInstance(this).reportActivityStart(this);
            } catch (Exception ex) {
                Log.e(TAG, "reportActivityStart Exception " + ex.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Current stats are saved every time the activity leaves the screen, before the
        // application is told it stopped.
        LocalStatsService.getInstance().storeCurrentStats();
        if (!DashNetApplication.isEnterprise()) {
            try {
                GoogleAnalytics.getInstance(this).reportActivityStop(this);
            } catch (Exception ex) {
                Log.e(TAG, "reportActivityStart Exception " + ex.getMessage());
            }
        }
        DashNetApplication.activityStopped();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The application is notified here as well as in onStop.
        DashNetApplication.activityStopped();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        DashNetApplication.activityResumed();
        // Remote config values replace the built-in intervals and limits only when greater than
        // zero; a missing or zero value keeps the current setting. Because the fields are static,
        // the change also applies to the background timer.
        if (AppConfig.getLong("ad_interval") > 0) {
            FOREGROUND_AD_SHOW_INTERVAL_SEC = AppConfig.getLong("ad_interval");
        }

        if (AppConfig.getLong("hard_limit") > 0) {
            VPN_HARD_DISCONNECT_BYTES = AppConfig.getLong("hard_limit");
        }

        if (AppConfig.getLong("background_ad_interval") > 0) {
            BACKGROUND_AD_SHOW_INTERVAL_SEC = AppConfig.getLong("background_ad_interval");
        }

        if (AppConfig.getLong("ad_preload_interval") > 0) {
            AD_PRELOAD_INTERVAL_SEC = AppConfig.getLong("ad_preload_interval");
        }

        if (AppConfig.getInt("vpn_ad_fetch_criteria") > 0) {
            VPN_AD_SHOW_CRITERIA = AppConfig.getInt("vpn_ad_fetch_criteria");
        }

        if (!isSimpleUI) {
            Intent i = getIntent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    // Loading the VPN service class up front means an unavailable class only
                    // causes a log line here.
                    Class.forName("com.weltadex.vpn.DashVpnService");
                } catch (ClassNotFoundException ex) {
                    Log.e(TAG, "onResume " + ex.getMessage());
                }
            }

            if (i != null) {
                Uri url = i.getData();
                // A URL in the launching intent's data opens in the focused browser view.
                if (url != null) {
                    Log.d(TAG, "onResume Uri" + url);
                    openURL(url.toString());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        // On a boot-completed launch with the VPN expected to be connected, the
                        // activity arranges to finish once the VPN connects. The action is cleared
                        // so the next onResume does not set this again.
                        if (DashVpnService.shouldVpnBeConnected()  && (i.getAction() != null) && (i.getAction().compareTo("android.intent.action.BOOT_COMPLETED") == 0)) {
                            if (DashVpnService.shouldVpnBeConnected()) {
                                finishOnConnect = true;
                                i.setAction(null);
                            }
                        }

                    } catch (Error er) {
                        Log.e(TAG, "onResume " + er.getMessage());
                    }
                }
            }

            // Dashboard buttons are shown only after the engine reports that this device is
            // registered.
            if (ActAPI.isRegistered()) {
                hideShowDashboardButtons(View.VISIBLE);
            }
            else
            {
                hideShowDashboardButtons(View.INVISIBLE);
            }
        }
        else
        {
            if (purchaseWebViewFragment != null)
            {
            }

        }

        if (!DashNetApplication.getProductCode().equals("ADN")) {

            // A pending purchase request takes priority over ads; the fragment opens at the
            // "#purchase" anchor.
            if (show_purchase_ui) {
                String anchor_tag = "#purchase";
                showPurchaseFragment(anchor_tag);
                show_purchase_ui = false;
            } else {
                ActLicense license = new ActLicense();
                ActAPI.getLicense(license);
                int licenseState =  license.getLicenseState();
                // Otherwise, a sponsorable install whose license state equals 7 gets an ad check,
                // which shows an interstitial if one is due or starts loading one.
                if (DashNetApplication.canBeSponsored() && licenseState == 7) {
                    showAdOrLoadIfrequired(false, null);
                }
            }

            // Config is refreshed two seconds after resuming, on this thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppConfig.refreshAppConfig(getApplicationContext());
                }
            }, 2000);
        }

        try {
        	// Engine tuning values from AppConfig are applied on every resume; failures are logged
        	// and leave the previous values in place.
        	ActAPI.actSetMaxAccelsToShotgun(AppConfig.getInt("max_accels_to_shotgun"));
	        ActAPI.actSetUseControllerAccelIps(AppConfig.getBoolean("use_controller_ips") ? 1 : 0);
        }
        catch (Exception ex)
       	{
        	Log.d("MultiBrowserActivity", "Error setting MaxAccelsToShotgun & UseControllerIPS: " + ex.toString());
        	ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        DashNetApplication.activityPaused();
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "onLowMemory");
        super.onLowMemory();
    }

    // called when settings fragment needs to modify preferences
    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
    }

    /**
     * Creates the ad manager on first use with the static activity instance, so static callers do
     * not have to care whether onCreate already did it.
     */
    private static AdManager getAdManager() {

        if (AdManager.getInstance() == null)
        {
            AdManager.init(multiBrowserActivity);
        }

        return AdManager.getInstance();
    }

    /**
     * An ad is due only outside rewarded mode, after at least one earlier ad view, and once more
     * than FOREGROUND_AD_SHOW_INTERVAL_SEC seconds have passed since then. With the default 120, a
     * view at 1000 s makes the ad due from 1121 s; with no recorded view it is never due.
     */
    private static boolean isAdDue() {
        boolean retVal = false;
        if (!isInRewardedMode()) {
            long ts_last_ad_view = getAdManager().getUTCLastAdView();
            long ts_now = System.currentTimeMillis()/1000;
            long sec_since_ad_view = ts_now - ts_last_ad_view;
            if (ts_last_ad_view > 0 && sec_since_ad_view > FOREGROUND_AD_SHOW_INTERVAL_SEC) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Shows an interstitial when one is due and either ready or forced; that starts a new burst
     * and holds callback_runnable until the ad screen finishes. In every other case the callback
     * runs at once, and an interstitial starts loading if none is ready.
     */
    public static void showAdOrLoadIfrequired(boolean forceIfDue, Runnable callback_runnable) {

        if (DashNetApplication.canBeSponsored() && ActAPI.isSponsored()) {

            boolean isAdDue = isAdDue();
            boolean isAdReady = getAdManager().isAdReady(AdManager.AdType.INTERSTITIAL);

            if (isAdDue && (isAdReady || forceIfDue)) {
                _onFinishCallback = callback_runnable;

                int maxAdBurstCount = AppConfig.getInt("max_ad_burst_count");
                // Burst mode applies only when the remote maximum is above 1. Each new burst
                // restarts the count and the start time, and counts as automatic, not manual.
                if (maxAdBurstCount > 1) {
                    adBurstMode = true;
                } else {
                    adBurstMode = false;
                }
                adBurstCount = 0;
                adBurstStart = System.currentTimeMillis();
                isManualAd = false;
                showAd(AdManager.AdType.INTERSTITIAL);
            } else {
                if (!isAdReady) {
                    getAdManager().loadAd(AdManager.AdType.INTERSTITIAL);
                }
                if (callback_runnable != null) {
                    callback_runnable.run();
                }
            }
        } else {
            if (callback_runnable != null) {
                callback_runnable.run();
            }
        }
    }

    // called when mobile toggle clicked
    public void onFullMobileClicked(View view) {
        String new_user_agent;
        Log.e(TAG, "ontoggleClicked");

        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();

        new_user_agent = DashNetApplication.prefs().getString("pref_user_agent", "");
        if (on) {
            new_user_agent = new_user_agent.replace("Phone", "Pad");
        } else {
            new_user_agent = new_user_agent.replace("Pad", "Phone");
        }

        if (new_user_agent.length() > 0 ) {
            Log.e(TAG, "new_user_agent " + new_user_agent);
            webViewsContainer.setUserAgents(new_user_agent);
        }
    }

    /**
     * A null string leaves the speed test label unchanged.
     */
    public void updateSpeedTestLabel(String speedtestString){
    	if(speedtestString != null) {
			TextView speedTestLabel = (TextView) findViewById(R.id.speedTestLabel);
			speedTestLabel.setText(speedtestString);
		}
    }

    /**
     * Fetches the license again before building the balance text; a null label leaves the old text
     * in place.
     */
    public void updateBalanceLabel() {
        FeatureLicenseManager.getInstance(this).getLicense();
        String balanceString = FeatureLicenseManager.getInstance().licenseLabel();

        TextView balanceLabel = (TextView) findViewById(R.id.balanceLabel);
        if (balanceString != null) {
            balanceLabel.setText(balanceString);
        }
    }

    @Override
    public void readyNotify() {

        String balanceString = FeatureLicenseManager.getInstance().licenseLabel();

        TextView balanceLabel = (TextView) findViewById(R.id.balanceLabel);
        if (balanceString != null) {
            balanceLabel.setText(balanceString);
        }

    }

    public void updateSavingsLabel() {
    }

    // replace the "main content" view with a custom view (eg, preferences page)
    @SuppressLint("NewApi")
    private void showFragment(Fragment fragment) {
        if (!isSimpleUI) {
            navBar.setVisibility(View.INVISIBLE);
            if (lowerNavBar != null) {
                lowerNavBar.setVisibility(View.INVISIBLE);
            }
            dashboardBar.setVisibility(View.VISIBLE);

            try {
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();

                Fragment curFrgmt = getSupportFragmentManager()
                        .findFragmentById(R.id.multiviewrelativelayout);

                if (curFrgmt == fragment) {
                    transaction.detach(curFrgmt);
                    transaction.attach(curFrgmt);
                } else {
                    transaction
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.multiviewrelativelayout, fragment);
                }

                transaction.commit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Runs the commit right away, so the new fragment's views exist when this
                    // method returns.
                    getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception ex) {
                Log.e(TAG, "showFragment exception " + ex.getMessage());
            }
        }
    }

    @Override
    public void onClick(View view){
        // The purchase, VPN, speed test and settings buttons act only while the dashboard bar is
        // showing.
        if( view.getId() == R.id.balanceLabel || view.getId() == R.id.purchaseButton) {

            if (dashboardBar.isShown()) {
                Log.d(TAG, "purchaseButton");

                if (purchaseWebViewFragment == null) {
                    purchaseWebViewFragment = new PurchaseWebViewFragment();
                }

                showFragment(purchaseWebViewFragment);
            }
        }
        else if (view.getId() == R.id.searchButton) {
            searchURL();
        }
        else if( view.getId() == R.id.windowsButton){
            // The windows button toggles between multi view and single view; multi view is entered
            // only when more than one web view exists. The container then zooms to match the
            // resulting mode.
            if (getMultiView()) {
                multiView = false;
                if(webViewsContainer.numWebViews() > 1){
                    plusButton.setImageResource(R.drawable.minus_button);
                    windowsButton.setImageResource(R.drawable.single_button);
                }
            }
            else if (webViewsContainer.numWebViews() > 1) {
                multiView = true;
                plusButton.setImageResource(R.drawable.plus_button);
                windowsButton.setImageResource(R.drawable.quad_button);
            }
            webViewsContainer.zoom(!getMultiView() , viewInFocus);
        }
        else if( view.getId() == R.id.rightButton ) {
            Log.d("browser", "right");
            if( viewInFocus != null && viewInFocus.canGoForward() ){
                WebBackForwardList mWebBackForwardList = viewInFocus.copyBackForwardList();
                if (mWebBackForwardList != null) {
                    // The URL field shows the next history entry before goForward runs, so it
                    // changes without waiting for the page-started callback.
                    String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()+1).getUrl();
                    urlField.setText(historyUrl);
                }

                viewInFocus.goForward();
            }
        }
        else if( view.getId() == R.id.leftButton ) {
            Log.d("browser", "left");
            if( viewInFocus != null && viewInFocus.canGoBack() ){
                WebBackForwardList mWebBackForwardList = viewInFocus.copyBackForwardList();
                if (mWebBackForwardList != null) {
                    String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1).getUrl();
                    urlField.setText(historyUrl);
                }
                viewInFocus.goBack();
            }
        }
        else if( view.getId() == R.id.plusButton){
            // The plus button adds a window in multi view or when fewer than two exist, and then
            // opens the bookmark list. In single view with two or more windows its icon is a
            // minus, and it closes the focused view, focuses the next one and renumbers the rest.
            if ( getMultiView() ||  webViewsContainer.numWebViews() < 2 ){
                multiView = true;
                addNewView(null);
                windowsButton.setImageResource(R.drawable.quad_button);
                bookmarkManager.onClick(findViewById(R.id.bookmarkButton));
            }
            else {
                Log.d(TAG, "plusButton onClick numWebViews " + webViewsContainer.numWebViews());
                if (viewInFocus != null) {
                    viewInFocus.stopLoading();
                    CustomWebView nextView = webViewsContainer.nextWebView(viewInFocus);
                    webViewsContainer.rmWebView(viewInFocus);
                    setViewInFocus(nextView);
                    Log.d(TAG, "plusButton onClick numWebViws " + webViewsContainer.numWebViews() + " viewInFocus " + viewInFocus);
                    plusButton.setImageResource(R.drawable.plus_button);
                    windowsButton.setImageResource(R.drawable.single_button);
                    multiView = false;
                    webViewsContainer.resetIDs();
                    webViewsContainer.zoom(!getMultiView(), viewInFocus);
                }
            }
        }
        else if( view.getId() == R.id.speedyDButton) {
            if (dashboardBar == null) {
                dashboardBar = findViewById(R.id.dashboardNavBar);
            }
            if (navBarHeight == 0) {
                navBarHeight = navBar.getMeasuredHeight();
            }
            Log.d(TAG, "speedyDButton " + navBar.getTop() + " bottom " + navBar.getBottom() + " right " + navBar.getRight() + " height " + navBarHeight);

            if (dashboardBar != null) {
                // A nav bar top below zero means hideNavBar moved it above the screen, and at zero
                // it is in place; a positive top just brings the nav bar back. At top zero, the
                // dashboard labels are refreshed and the dashboard bar is shown, or, if it is
                // already showing, the nav bar returns.
                if (navBar.getTop() > 0.0) {
                    webViewsContainer.bringToFront();
                    showNavBar();
                }
                else {
                    updateBalanceLabel();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        processVPNStateChange();
                    } else {
                        vpnLabel.setText("VPN\nUnavailable");
                    }
                    updateSavingsLabel();
                    if (dashboardBar.isShown()) {
                        showNavBar();
                    } else {
                        dashboardBar.setVisibility(View.VISIBLE);
                        dashboardBar.bringToFront();
                        navBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Every tap on the dashboard button also saves the current stats.
            LocalStatsService.getInstance().storeCurrentStats();
        }
        else if( view.getId() == R.id.closeButtonDashboard){
            if (dashboardBar == null) {
                dashboardBar = findViewById(R.id.dashboardNavBar);
            }
            if( dashboardBar.isShown()) {
                if (navBarHeight == 0) {
                    navBarHeight = navBar.getMeasuredHeight();
                }
                Log.d(TAG, "speedyDButtonDashboard " + dashboardBar + " visible " + dashboardBar.getVisibility());
                if (dashboardBar != null) {
                    closeDashboard();
                }
            }
        }
        else if( view.getId() == R.id.clear ) {
            Log.d("browser", "clear");
            if (viewInFocus != null) {
                viewInFocus.stopLoading();
            }
            urlField.setText(null);
        }
        else if( view.getId() == R.id.refresh ) {
            Log.d("browser", "clear");
            // Before reloading, the engine's cache is paused for 10 and its pending work is
            // cleared, so the reload does not use stale results.
            ActAPI.cacheHiatus(10);
            ActAPI.clearPending();
            if (viewInFocus != null) {
                viewInFocus.reload();
            }
        }
        else if( view.getId() == R.id.progressBar ) {
            urlField.requestFocusFromTouch();
            urlField.setSelection(urlField.getText().length());
            InputMethodManager lpManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            lpManager.showSoftInput(urlField, 0);
        }
        else if( view.getId() == R.id.searchLayout ) {
            searchField.requestFocusFromTouch();
            searchField.setSelection(searchField.getText().length());
            InputMethodManager lsManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            lsManager.showSoftInput(searchField, 0);
        }
        else if ((view.getId() == R.id.vpnLabel) || (view.getId() == R.id.vpnButton)) {
            if( dashboardBar.isShown()) {
                Log.d(TAG, "vpnButton");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (dashVpnFragment == null) {
                        dashVpnFragment = new DashVpnFragment();
                    }
                    showFragment(dashVpnFragment);
                }
                else
                {
                    Toast t = Toast.makeText(this, "Sorry, VPN is not yet available for this Android Version", Toast.LENGTH_LONG);
                    ((TextView)((LinearLayout)t.getView()).getChildAt(0)).setTextSize(30);
                    t.show();
                }
            }
        }
        else if ((view.getId() == R.id.speedTestLabel) || (view.getId() == R.id.speedTestButton)) {
            Log.d(TAG, "speedTestButton");
            if( dashboardBar.isShown()) {
                SpeedTestFragment speedTestFragment = new SpeedTestFragment();
                showFragment(speedTestFragment);
            }
        }
        else if( view.getId() == R.id.settingsButton) {
            Log.d(TAG, "settingsButton");
            if( dashboardBar.isShown()) {
                SettingsPreferenceListFragment settingsPreferenceListFragment = new SettingsPreferenceListFragment();
                showFragment(settingsPreferenceListFragment);
            }
        }
    }

    /**
     * Reuses a single purchase fragment, passing any anchor so the page opens at that section.
     */
    public void showPurchaseFragment(String anchor_tag) {
        if (purchaseWebViewFragment == null) {
            purchaseWebViewFragment = new PurchaseWebViewFragment();
        }
        if (anchor_tag != null) {
            purchaseWebViewFragment.addAnchorTag(anchor_tag);
        }
        showFragment(purchaseWebViewFragment);
    }

    @SuppressLint("InlinedApi")
    public void closeDashboard() {
        try {
            getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch(Exception ex) {
            Log.e(TAG, "closeDashboard " + ex.getMessage());
        }
        if (viewInFocus != null) {
            viewInFocus.bringToFront();
        }
        webViewsContainer.bringToFront();

        multiView = false;
        webViewsContainer.zoom(!getMultiView(), viewInFocus);
        showNavBar();
    }

    /**
     * Returns the focused view's drawing cache, or null when no view is focused. The bitmap
     * belongs to the view's cache, not to the caller.
     */
    public Bitmap getViewBitmap() {
        Bitmap bitmap = null;
        if (viewInFocus != null) {
            viewInFocus.buildDrawingCache(false);
            bitmap = viewInFocus.getDrawingCache();
        }
        return bitmap;
    }

    public void resetProxies() {
        webViewsContainer.resetAllProxies();
    }

    @Override
    public void LocalStatsUpdate(final int savingsPercent, final long saved, final long bytes) {
    }


    @SuppressLint("InlinedApi")
    public  void processVPNStateChange(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d(TAG, "setVPNState() " + DashVpnService.getState());
            try {
                SharedPreferences prefs = DashNetApplication.getInstance().getSharedPreferences("vpnSettings", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor =  prefs.edit();

                switch (DashVpnService.getState()) {
                    case ActVpnService.Disconnected: {
                        if (vpnLabel != null) { vpnLabel.setText("VPN\n " + getString(R.string.vpn_disconnected_state_string));}
                        if (vpnButton != null) { vpnButton.setImageDrawable(getResources().getDrawable(R.drawable.module_vector_v1_unlocked_icon)); }
                        editor.putBoolean("vpnConnected", false);
                    }
                    break;
                    case ActVpnService.Connecting: {
                        if (vpnLabel != null) { vpnLabel.setText("VPN\n " + getString(R.string.vpn_connecting_state_string)); }
                    }
                    break;
                    case ActVpnService.Retrying: {
                        if (vpnLabel != null) { vpnLabel.setText("VPN\n " + getString(R.string.vpn_retrying_state_string));}
                    }
                    break;
                    case ActVpnService.Connected: {
                        if (vpnLabel != null) { vpnLabel.setText("VPN\n " + getString(R.string.vpn_connected_state_string));  }
                        if (vpnButton != null) { vpnButton.setImageDrawable( getResources().getDrawable(R.drawable.module_vector_v1_locked_icon)); }
                        editor.putBoolean("vpnConnected", true);

                        // wasConnectedBefore is only ever set to true, by the first successful
                        // connection.
                        if (!prefs.getBoolean("wasConnectedBefore",false)) {
                            editor.putBoolean("wasConnectedBefore", true);
                        }

                        // The commit happens before finish so the connected state is saved even
                        // though the activity is closing.
                        if (finishOnConnect) {
                            editor.commit();
                            finishOnConnect = false;
                            finish();
                        }
                    }
                    break;
                    case ActVpnService.Failed: {
                        if (vpnLabel != null) { vpnLabel.setText("Failed"); }
                        LocalStatsService.getInstance().actEvent(IActEventHandler.ACT_EVENT_VPN_FAILED);
                        Intent intent = new Intent( DashNetApplication.getInstance(), DashVpnService.class);
                        stopService(intent);
                    }
                    break;
                }
                editor.commit();
                if (dashVpnFragment != null) {
                    dashVpnFragment.setVPNStateLabels();
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "setVPNStateLabels Exception " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the most recently created instance, which is null before the first onCreate.
     */
    public static MultiBrowserActivity getInstance() {
        return multiBrowserActivity;
    }




    /**
     * One-time ad setup: registers the hook AdActivity runs before finishing, starts a first
     * interstitial load after 500 ms, and starts the background timer when the remote flag enables
     * it.
     */
    private void initAds() {
        if (!isAdsInited) {
            Log.e(TAG, "Init ad");

            // AdShow Manager Setup
            AdActivity.setBeforeFinish(new Runnable() {
                @Override
                public void run() {

                    // Minimize the app
                    if (isBackgroundAd && AppConfig.getInt("background_ad_enabled") == 1) {
                        isBackgroundAd = false;
                        moveTaskToBack(true);
                    }

                    // Mark the current ad as viewed
                    AdManager.getInstance().setAdViewedNow();

                    // The stored completion callback runs once; clearing it keeps a later ad from
                    // running it again.
                    if (_onFinishCallback != null) {
                        _onFinishCallback.run();
                        _onFinishCallback = null;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After each automatic ad in a burst, the next one is shown only while
                            // the count and the elapsed seconds are both under their limits and an
                            // interstitial is ready. For example, with a maximum of 3, ads 1 and 2
                            // are each followed by another, and the third ends the burst. A manual
                            // ad, or no burst, just prefetches.
                            if (!isManualAd && adBurstMode) {
                                adBurstCount++;
                                int maxAdBurstCount = AppConfig.getInt("max_ad_burst_count");
                                int maxAdBurstDuration = AppConfig.getInt("max_ad_burst_duration");
                                if (maxAdBurstDuration == 0) {
                                    maxAdBurstDuration = DEFAULT_AD_BURST_DURATION;
                                }
                                // A burst with no recorded start time is given one now, so the
                                // duration check has a reference point.
                                if (adBurstStart == 0) {
                                    adBurstStart = System.currentTimeMillis();
                                }
                                long timeSinceAdBurstStart = System.currentTimeMillis() - adBurstStart;
                                Log.d(TAG, "Burst Count:" + adBurstCount  + ", Elapsed Time:" + (timeSinceAdBurstStart/1000));

                                if ((adBurstCount < maxAdBurstCount) && ((timeSinceAdBurstStart/1000) < maxAdBurstDuration) && getAdManager().isAdReady(AdManager.AdType.INTERSTITIAL)) {
                                    isManualAd = false;
                                    showAd(AdManager.AdType.INTERSTITIAL);
                                } else {
                                    if((adBurstCount < maxAdBurstCount) && ((timeSinceAdBurstStart/1000) < maxAdBurstDuration)) {
                                        Log.d(TAG, "Done bursting, nothing more to burst");
                                    }
                                    else if (adBurstCount >= maxAdBurstCount) {
                                        Log.d(TAG, "Done Bursting: Count limit reached");
                                    }
                                    else if((timeSinceAdBurstStart/1000) >= maxAdBurstDuration) {
                                        Log.d(TAG, "Done Bursting: Duration limit reached");
                                    }
                                    // Ending a burst resets its state and prefetches, so an ad is
                                    // ready for the next due check.
                                    adBurstCount = 0;
                                    adBurstStart = 0;
                                    adBurstMode = false;
                                    preFetchAd();
                                }
                            } else {
                                preFetchAd();
                            }
                        }
                    }, 500);
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    preFetchAd();
                }
            }, 500);

            if (AppConfig.getInt("background_ad_enabled") == 1) {
                BackgroundAdShowHandler.postDelayed(BackgroundAdShowRunnable, BACKGROUND_AD_SHOW_INTERVAL_SEC * 1000);
            }

            isAdsInited = true;
        }
    }

    /**
     * Loads an interstitial, plus a rewarded ad when rewarded ads are enabled by the remote flag.
     */
    private void preFetchAd() {
        Log.d(TAG, "Prefetching ad...");
        getAdManager().loadAd(AdManager.AdType.INTERSTITIAL);
        if (isRewardedAdEnabled()) {
            getAdManager().loadAd(AdManager.AdType.REWARDED);
        }
    }

    private static long utcLastAdShow = 0;

    /**
     * Requests within 3 seconds of the previous one are dropped, counted in whole seconds. The ad
     * activity is started on the UI thread with the ad type's ordinal as an extra; when
     * VPN_AD_SHOW_CRITERIA equals 1, the VPN is stopped first.
     */
    public static void showAd(final AdManager.AdType adType) {
        long utcNow = System.currentTimeMillis()/1000;
        if (utcNow - utcLastAdShow < 3) {
            Log.d(TAG, "Ignoring Ad show request as last show was too close in time");
            return;
        }
        utcLastAdShow = utcNow;
        multiBrowserActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VPN_AD_SHOW_CRITERIA == 1) {
                    DashVpnService.stopVPN();
                }
                Intent adShowActivity = new Intent(multiBrowserActivity, AdActivity.class);
                adShowActivity.putExtra("adType", adType.ordinal());
                multiBrowserActivity.startActivity(adShowActivity);
            }
        });
    }

    private static boolean isRewardedAdEnabled()
    {
        // Rewarded ads are on only when the remote flag equals 1.
        return AppConfig.getInt("enable_rewarded_ads") == 1;
    }

    public static boolean isInRewardedMode()
    {
        // Any failure to read the remaining reward minutes counts as zero, which means not in
        // rewarded mode.
        int rewardMinsRemaining = 0;
        try{
            rewardMinsRemaining = RewardManager.getInstance(multiBrowserActivity).getRewardedMinutesRemaining();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRewardedAdEnabled() && (rewardMinsRemaining > 0);
    }

    /**
     * Set by displayManualAd and cleared by automatic shows; the finish hook does not chain burst
     * ads after a manual one.
     */
    private static boolean isManualAd = false;
    public static boolean isManualAdRequested() { return isManualAd; }

    /**
     * A user-requested ad skips the due check. With rewarded ads enabled it is a rewarded ad,
     * unless force_reward_normal_ads equals 1; otherwise it is an interstitial.
     */
    public static void displayManualAd() {
        isManualAd = true;
        if (isRewardedAdEnabled()) {
            if (AppConfig.getInt("force_reward_normal_ads") == 1) {
                showAd(AdManager.AdType.INTERSTITIAL);
            } else {
                showAd(AdManager.AdType.REWARDED);
            }
        } else {
            showAd(AdManager.AdType.INTERSTITIAL);
        }
    }

    /**
     * Returns true only when Play Services is usable. A fixable problem shows the system's
     * resolution dialog; an unfixable one finishes this activity. Both cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    public void updateRewardInfo() {
        // Expects the purchase fragment to exist; it reports the ad dismissal to the dashboard
        // with an empty payload.
        purchaseWebViewFragment.raiseDashboardEvent(DASHBOARD_AD_DISMISSED, "");
    }

    /**
     * Background check run by invokeCACertInstaller. When the disable flag is false, it asks the
     * user to install the CA certificate if the file exists but is not yet trusted. The dialog's
     * Ok button calls installWeltaDexCACert with the request code the checker was created with.
     */
    private class CACertInstalledChecker extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * With this flag true, doInBackground returns without checking anything or showing the
    	 * dialog.
    	 */
    	private boolean DISABLE_CA_CERT_INSTALL = true;

        private int requestCode;
        
		public CACertInstalledChecker(int requestCode) {
                this.requestCode = requestCode;
		}

		@Override
        protected Void doInBackground(Void... params) {
			if (DISABLE_CA_CERT_INSTALL == false) {
				if (isWeltadexCACertGenerated()) {
					if (isWeltaDexCACertInstalled() == false) {
						// The dialog has to be built and shown on the UI thread, so it is posted
						// there from the background task.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								CAInstallerDlg.setTitle("Examplesoft SSL Acceleration");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    CAInstallerDlg.setMessage("To accelerate ssl traffic, you must install the Examplesoft CA certificate. Your device must have a unlock PIN or pattern enabled. Would you like to install?");
                                }
                                else
                                {
                                    CAInstallerDlg.setMessage("To accelerate ssl traffic, you must install the Examplesoft CA certificate. Your device must have a unlock PIN or pattern enabled.");
                                }
								// The Never and Later options are offered only from KitKat on.
								// Never turns off both the check and SSL acceleration; Later only
								// turns off acceleration, so the check runs again on the next
								// startup.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    CAInstallerDlg.setButton(   AlertDialog.BUTTON_NEGATIVE, "Never", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.i(TAG, "CA Cert installation, selected Option: Never");
                                            DashNetApplication.setCaCertCheckEnabled(false);
                                            DashNetApplication.setSSLAccelerationEnabled(false);
                                            ActAPI.setSSLAcceleration(false);
                                        }
                                    });
                                    CAInstallerDlg.setButton( AlertDialog.BUTTON_NEUTRAL, "Later", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.i(TAG, "CA Cert installation, selected Option: Later");
                                            DashNetApplication.setSSLAccelerationEnabled(false);
                                            ActAPI.setSSLAcceleration(false);
                                        }
                                    });
                                }
								CAInstallerDlg.setButton( AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Log.i(TAG, "CA Cert installation, selected Option: Ok");
                                        installWeltaDexCACert(requestCode);
									}
								});
                                try
                                {
                                    CAInstallerDlg.show();
                                }
                                catch (Exception ex)
                                {
                                    Log.e(TAG, "CAInstallerDlg.show() Exception " + ex.getMessage());
                                }
						    }});
                    }
                }
            }
            return null;
        }
    }
}
