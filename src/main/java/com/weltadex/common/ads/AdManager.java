/*
 * Brokers interstitial and rewarded ads across several ad SDKs through one shared instance,
 * choosing vendors by name from AppConfig: a primary, a fallback that is kept different from it,
 * and an optional comma-separated list of additional vendors. init() must run first: it builds the
 * instance, sets up each SDK whose classes are present and preloads both ad types, while
 * getInstance() only returns what init() stored. Callers register single-slot Runnable hooks; each
 * SDK listener runs the matching hook once and then clears it, so one registration reacts to one
 * event from whichever network fires first. Load successes and failures, the last ad-view time and
 * the received-bytes counter at that time are kept in SharedPreferences so they survive restarts.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;

import com.weltadex.common.AppConfig;
import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeInterstitialEventListener;
import com.adincube.sdk.AdinCubeRewardedEventListener;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AppodealPackageAddedReceiver;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.SkippableVideoCallbacks;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for ad networks configuration and unified access to the Ads.
 * Functions defined here expect the implementation of interface {@link IAdHelper} in MainActivity
 */
public class AdManager
{
    private static final String TAG = "AdManager";

    /**
     * The single instance, set only inside init(). The SDK listeners reach shared state through
     * this field, so they act on whichever instance init() created.
     */
    private static AdManager staticInstanceAdManager = null;
    /**
     * Created in initAdmob only when both the activity and the IAdHelper exist; until then it
     * stays null.
     */
    private InterstitialAd mAdmobInterstitialAd = null;
    private com.facebook.ads.InterstitialAd mFBInterstitialAd = null;
    /**
     * Created in initMopub only when the MoPub class can be found and the activity and helper
     * exist; loadVendorAd and isAdReady both allow for it being null.
     */
    private com.mopub.mobileads.MoPubInterstitial mMoPubInterstitialAd;
    /**
     * Static so that later init() calls can swap in a new activity; the SDK show and fetch calls
     * use whatever activity is stored here at call time.
     */
    private static Activity appMainActivity = null;
    /**
     * Supplies the per-network ad unit ids and app keys; it is set only when the activity
     * implements IAdHelper, and every network setup is skipped while it is null.
     */
    private static IAdHelper adHelper = null;
    /**
     * Last ad view in whole seconds since the epoch; -1 means it has not yet been read from
     * preferences, which getUTCLastAdView does lazily.
     */
    private long utcLastAdView = -1;

    /**
     * Set when a load request is sent and cleared by the network's loaded or failed listener;
     * while set, loadVendorAd will not send another request to that network.
     */
    private boolean isAdmobAdLoading = false;
    private boolean isFBAdLoading = false;
    private boolean isMopubLoading = false;

    /**
     * Set true by every "shown" listener except the AdinCube rewarded one, and false by the
     * matching dismissal listeners.
     */
    private boolean isAdDisplayed = false;
    /**
     * Static so that resetLastAdViewBytes can open the preferences before any instance exists.
     */
    private static SharedPreferences sharedPreferences = null;
    public static final String PREFS_NAME = "admanager";
    public static final String TS_LAST_AD_VIEW = "ts_last_ad_view";
    public static final String LAST_AD_VIEW_BYTES = "last_ad_view_bytes";
    /**
     * Comma-joined names of networks whose SDK class was missing, for example ",mopub,adincube".
     * It is read with contains(), so any name that appears as a substring of the list counts as
     * disabled.
     */
    private static String disabledAdNetworks = null;
    private static final String PREF_DISABLED_AD_NETWORKS = "disabled_ad_networks";
    private static final String AD_SUCCESS_COUNT = "ad_success_count";
    private static final String AD_FAILURE_COUNT = "ad_failure_count";
    /**
     * Starts at 1, not 0, so getFillRate never divides by zero even when nothing has been recorded
     * yet.
     */
    private long adSuccessCount = 1;
    private long adFailureCount = 0;

    /**
     * Single-slot hooks: registering a new Runnable replaces the old one, and each listener that
     * runs a hook sets it back to null afterwards.
     */
    private Runnable onAdClosedCallback = null;
    private Runnable onRewardCompletedCallback = null;
    private Runnable onAdLoadedCallback = null;
    private Runnable onAdOpenedCallback = null;
    private Runnable onAdClickedCallback = null;

    /**
     * Vendor names that the AppConfig values must match. loadVendorAd and showAd compare them
     * case-sensitively, while loadAd and loadAndDisplayAd use equalsIgnoreCase only to skip
     * duplicates.
     */
    private static final String STR_ADINCUBE = "adincube";
    private static final String STR_FB = "FB";
    private static final String STR_ADMOB = "admob";
    private static final String STR_MOPUB = "mopub";
    private static final String STR_APPODEAL = "appodeal";

    /**
     * The two kinds of ad the manager can request; each network supports only part of this set, as
     * isAdReady shows.
     */
    public enum AdType {
        INTERSTITIAL,
        REWARDED
    }
    /**
     * Records the type of the last ad that was dismissed: AdinCube rewarded events set REWARDED,
     * and every interstitial or Appodeal video close sets INTERSTITIAL.
     */
    private static AdType lastAdType = AdType.REWARDED;

    /**
     * Receivers registered during AdinCube and Appodeal setup; they are kept in fields so that
     * they remain referenced after setup returns.
     */
    private BroadcastReceiver inmobiReceiver = null;
    private IntentFilter inmobiIntentFilter = null;
    private BroadcastReceiver appodealReceiver = null;
    private IntentFilter appodealIntentFilter = null;
    private BroadcastReceiver yandexMetricsHandler = null;
    private IntentFilter yandexMetricsIntentFilter = null;

    /**
     * Used whenever the configured primary or fallback vendor is missing or disabled; because
     * these two differ, getFallbackAdVendor can always pick a vendor that differs from the
     * primary.
     */
    private static String defaultPrimaryAdVendor = STR_ADINCUBE;
    private static String defaultFallbackAdVendor = STR_ADMOB;

    /**
     * This constructor should only be called by init(). This is private because we should have only 1 instance of this class.
     * @param mainActivity
     */
    private AdManager(Activity mainActivity) {
        // Preferences are read before initAdNetworks runs, because the network setups append to
        // disabledAdNetworks and the vendor getters read it.
        sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The defaults match the field initialisers, so a first run starts with a fill rate of
        // 1/(1+0) = 1.0.
        adSuccessCount = sharedPreferences.getLong(AD_SUCCESS_COUNT, 1);
        adFailureCount = sharedPreferences.getLong(AD_FAILURE_COUNT, 0);
        disabledAdNetworks = sharedPreferences.getString(PREF_DISABLED_AD_NETWORKS, "");

        // Must be stored before initAdNetworks, since every network setup checks appMainActivity
        // and adHelper and skips itself when either is null.
        appMainActivity = mainActivity;

        if(mainActivity != null && mainActivity instanceof IAdHelper) {
            adHelper = (IAdHelper)mainActivity;
        }

        // initialize the ad networks
        initAdNetworks();
    }

    /**
     *
     * @param mainActivity
     * @return the single instance of this class
     */
    public static AdManager init(Activity mainActivity) {
        // Only the first call with a non-null activity creates the instance. A later activity,
        // such as a recreated main activity, takes the place of the earlier one; either way the
        // existing instance is returned, or null if none was ever created.
        if(staticInstanceAdManager == null) {
            if(mainActivity != null) {
                // Create new instance of AdManager
                staticInstanceAdManager = new AdManager(mainActivity);

                // Load and cache Interstitial and Rewarded Video ad
                staticInstanceAdManager.loadAd(AdType.INTERSTITIAL);
                // Preloading both types right after setup lets the first show call find an ad
                // already cached.
                staticInstanceAdManager.loadAd(AdType.REWARDED);
            }
        } else if(mainActivity != null) {
            appMainActivity = mainActivity;
            if(mainActivity instanceof IAdHelper) {
                adHelper = (IAdHelper)mainActivity;
            }
        }

        return staticInstanceAdManager;
    }

    /**
     * call this after calling init
     * @return static instance of AdManager
     */
    public static AdManager getInstance() {
        // Returns null until init() has been called with a non-null activity.
        return staticInstanceAdManager;
    }

    /**
     * The activity specified in init
     * @return
     */
    public static Activity getMainActivity() {
        return appMainActivity;
    }

    /**
     * Returns the last ad-view time in seconds. When preferences hold 0, meaning no view has ever
     * been recorded, the current time is recorded first, so the first call starts the interval
     * from now instead of returning 0.
     */
    public long getUTCLastAdView() {
        if(utcLastAdView < 0) {
            utcLastAdView = sharedPreferences.getLong(TS_LAST_AD_VIEW, 0);
        }

        if(utcLastAdView == 0) {
            setAdViewedNow();
        }

        return utcLastAdView;
    }

    /**
     * Shows an ad of the given type as soon as one loads. It registers a load hook that shows the
     * ad, requests one from the primary vendor, and after 5 seconds, if no load has fired the hook
     * yet, shows a ready ad from the additional vendors or else requests one from the fallback
     * vendor. The hook is shared by all networks, so a load from any network triggers the show.
     */
    private void loadAndDisplayAd(final AdType adType) {
        onAdLoaded(new Runnable() {
            @Override
            public void run() {
                if(adType == AdType.INTERSTITIAL) {
                    // Passing false keeps the show from starting another loadAndDisplayAd, so a
                    // failed show cannot loop.
                    showInterstitialAd(false);
                } else if (adType == AdType.REWARDED) {
                    showRewardedAd(false);
                }
            }
        });
        String primary_ad_vendor = getPrimaryAdVendor();
        // getPrimaryAdVendor never returns null, so the equalsIgnoreCase call in the delayed task
        // below is always made on a real name.
        loadVendorAd(primary_ad_vendor, adType);

        // 5 seconds later if ad not loaded from primary network, try other networks
        Handler handler = new Handler();
        // A Handler built with no arguments posts to the calling thread's Looper, so this method
        // must run on a thread that has one, such as the main thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                // A hook that is still set means no network has reported a load during the 5
                // seconds.
                if(onAdLoadedCallback != null) {
                    // Try preferred ad vendors first if mentioned
                    String[] additional_ad_vendors = getAdditionalAdVendors();
                    if(additional_ad_vendors != null && additional_ad_vendors.length > 0) {
                        for(String additional_ad_vendor : additional_ad_vendors) {
                            // if ad already loaded then show
                            if(isAdReady(additional_ad_vendor, adType)) {
                                // Clearing the hook before showing stops a later load event from
                                // showing a second ad.
                                onAdLoadedCallback = null;
                                showAd(additional_ad_vendor, adType);
                                break;
                            }
                        }
                    }

                    // If no additional vendor had an ad ready, the hook stays registered, so the
                    // fallback's load event is what finally shows the ad.
                    if (onAdLoadedCallback != null) {
                        String fallback_ad_vendor = getFallbackAdVendor();
                        if(fallback_ad_vendor != null && !primary_ad_vendor.equalsIgnoreCase(fallback_ad_vendor)) {
                            loadVendorAd(fallback_ad_vendor, adType);
                        }
                    }
                }
            }
        }, 5000);
    }

    /**
     * For priority based brokering
     */
    public void loadAd(AdType adType) {
        // Requests an ad of this type from the primary, the fallback and each additional vendor,
        // skipping names that match the primary or fallback regardless of case. For example,
        // primary "adincube", fallback "admob" and additional "admob,mopub" lead to requests to
        // adincube, admob and mopub only once each. loadVendorAd itself skips vendors that are
        // already ready or still loading.
        String primary_ad_vendor = getPrimaryAdVendor();
        loadVendorAd(primary_ad_vendor, adType);

        String fallback_ad_vendor = getFallbackAdVendor();
        if(fallback_ad_vendor != null && !primary_ad_vendor.equalsIgnoreCase(fallback_ad_vendor)) {
            loadVendorAd(fallback_ad_vendor, adType);
        }

        String[] additional_ad_vendors = getAdditionalAdVendors();
        if(additional_ad_vendors != null && additional_ad_vendors.length > 0) {
            for(String additional_ad_vendor : additional_ad_vendors) {
                if((primary_ad_vendor == null || !additional_ad_vendor.equalsIgnoreCase(primary_ad_vendor)) &&
                        (fallback_ad_vendor == null || !additional_ad_vendor.equalsIgnoreCase(fallback_ad_vendor))){
                    loadVendorAd(additional_ad_vendor, adType);
                }
            }
        }
    }

    /**
     * Sends one load request to the named vendor if it has nothing ready. Admob, FB and MoPub load
     * only interstitials, AdinCube loads only rewarded ads here, the Appodeal branch only logs,
     * and unknown names do nothing.
     */
    private void loadVendorAd(String adVendorName, AdType adType) {
        if (adVendorName != null && !isAdReady(adVendorName, adType)) {
            if (adVendorName.equals(STR_ADMOB) ) {
                // We can only show Interstitials in admob
                if(adType == AdType.INTERSTITIAL && !isAdmobAdLoading && !mAdmobInterstitialAd.isLoaded()) {
                    Log.d(TAG, "Loading Admob Ad");
                    isAdmobAdLoading = true;
                    // AdRequest.DEVICE_ID_EMULATOR marks emulator runs as a test device, so
                    // emulators receive test ads.
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
                    try {
                        mAdmobInterstitialAd.loadAd(adRequest);
                    } catch (Exception ex) {
                        // Resetting the flag when loadAd throws lets a later call try again;
                        // otherwise no listener would ever clear it.
                        isAdmobAdLoading = false;
                        Log.e(TAG, "Exception loadin Admob ad: " + ex.getMessage());
                    }

                }
            } else if(adVendorName.equals(STR_FB) ) {
                // We can only show Interstitials in Facebook
                if(adType == AdType.INTERSTITIAL && !isFBAdLoading && !mFBInterstitialAd.isAdLoaded()) {
                    Log.d(TAG, "Loading FB Ad");
                    isFBAdLoading = true;
                    try {
                        mFBInterstitialAd.loadAd();
                    } catch (Exception ex) {
                        isFBAdLoading = false;
                        Log.e(TAG, "Exception loadin FB ad: " + ex.getMessage());
                    }
                }
            } else if (adVendorName.equals(STR_ADINCUBE)) {
                Log.d(TAG, "Loading Adincube Ad");
                //Currently only handling REWARDED ad types
                if(adType == AdType.REWARDED && !AdinCube.Rewarded.isReady(appMainActivity)) {
                    AdinCube.Rewarded.fetch(appMainActivity);
                }
            } else if (adVendorName.equals(STR_APPODEAL)) {
                Log.d(TAG, "Loading Appodeal Ad");
            } else if (adVendorName.equals(STR_MOPUB)) {
                // We can only show Interstitials in Mopub
                if(adType == AdType.INTERSTITIAL && !isMopubLoading && (mMoPubInterstitialAd == null || !mMoPubInterstitialAd.isReady())) {
                    Log.d(TAG, "Loading Mopub Ad");
                    isMopubLoading = true;
                    try {
                        mMoPubInterstitialAd.load();
                    } catch (Exception ex) {
                        isMopubLoading = false;
                        Log.e(TAG, "Exception loadin MoPub ad: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Reports whether the named vendor has an ad of this type cached. Only AdinCube reports
     * rewarded ads; Appodeal counts as ready for interstitials when either its interstitial or its
     * skippable video is loaded. A null or unknown name gives false.
     */
    private boolean isAdReady(String adVendorName, AdType adType) {
        if(adVendorName == null) {
            return false;
        } else if (adVendorName.equals(STR_MOPUB)) {
            // We can only show Interstitials in Mopub
            if(adType == AdType.INTERSTITIAL) {
                // Interstitial Ad
                return mMoPubInterstitialAd != null && mMoPubInterstitialAd.isReady();
            } else {
                return false;
            }
        } else if(adVendorName.equals(STR_ADMOB) ) {
            // We can only show Interstitials in Admob
            if(adType == AdType.INTERSTITIAL) {
                return mAdmobInterstitialAd != null && mAdmobInterstitialAd.isLoaded();
            } else {
                return false;
            }
        } else if(adVendorName.equals(STR_FB) ) {
            // We can only show Interstitials in Facebook
            if(adType == AdType.INTERSTITIAL) {
                return mFBInterstitialAd != null && mFBInterstitialAd.isAdLoaded();
            } else {
                return false;
            }
        } else if (adVendorName.equals(STR_ADINCUBE)) {
            if(adType == AdType.INTERSTITIAL) {
                return appMainActivity != null && AdinCube.Interstitial.isReady(appMainActivity);
            } else if (adType == AdType.REWARDED) {
                return appMainActivity != null && AdinCube.Rewarded.isReady(appMainActivity);
            }
        } else if (adVendorName.equals(STR_APPODEAL)) {
            // Currently handling only interstitial
            if(adType == AdType.INTERSTITIAL) {
                return appMainActivity != null && (Appodeal.isLoaded(Appodeal.INTERSTITIAL) || Appodeal.isLoaded(Appodeal.SKIPPABLE_VIDEO));
            } else {
                return false;
            }
        }

        return false;
    }

    public boolean isAdReady(AdType adType) {
        // Checks the primary vendor, then the fallback, then the additional vendors, and stops at
        // the first one that is ready.
        return isAdReady(getPrimaryAdVendor(), adType) || isAdReady(getFallbackAdVendor(), adType) || isAdReadyFromAdditionalNetworks(adType);
    }

    /**
     * check if the ad is loaded in any of the custom ad networks
     * @param adType
     * @return
     */
    private boolean isAdReadyFromAdditionalNetworks(AdType adType) {
        // An empty or unset additional_ad_vendors setting produces an empty array here, so the
        // result is false.
        String[] additional_ad_vendors = getAdditionalAdVendors();
        if(additional_ad_vendors != null && additional_ad_vendors.length > 0) {
            // Ready as soon as any additional network has an ad loaded
            for(String additional_ad_vendor : additional_ad_vendors) {
                if(isAdReady(additional_ad_vendor, adType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the named vendor to show a cached ad of this type and returns true once the request has
     * been handed to the SDK. Because readiness is checked first, a vendor with nothing loaded
     * returns false with no side effects. Whether the ad actually appears is reported later
     * through the listeners.
     */
    private boolean showAd(String adVendorName, AdType adType) {
        if(adVendorName == null) {
            Log.e(TAG, "showAd:Ad network is null");
            return false;
        }
        if (!isAdReady(adVendorName, adType)) {
            Log.d(TAG, "showAd:" + adVendorName + " ad not ready");
            return false;
        }
        if (adVendorName.equals(STR_FB) ) {
            // We can only show Interstitials in facebook
            if(adType == AdType.INTERSTITIAL) {
                mFBInterstitialAd.show();
            } else {
                Log.e(TAG, "showAd: ad type(" + adType +") is not supported on this network (" + adVendorName + ")");
                return false;
            }
        } else if (adVendorName.equals(STR_ADMOB)) {
            // We can only show Interstitials in Admob
            if(adType == AdType.INTERSTITIAL) {
                mAdmobInterstitialAd.show();
            } else {
                Log.e(TAG, "showAd: ad type(" + adType +") is not supported on this network (" + adVendorName + ")");
                return false;
            }
        } else if (adVendorName.equals(STR_ADINCUBE)) {
            // We can only show Interstitials/Rewarded in Adincube
            if(adType == AdType.INTERSTITIAL) {
                // AdinCube is the only vendor here that handles both types; isAdReady already
                // confirmed the requested one is cached.
                AdinCube.Interstitial.show(appMainActivity);
            } else if (adType == AdType.REWARDED) {
                AdinCube.Rewarded.show(appMainActivity);
            } else {
                Log.e(TAG, "showAd: ad type(" + adType +") is not supported on this network (" + adVendorName + ")");
                return false;
            }
        } else if (adVendorName.equals(STR_APPODEAL)) {
            if(adType == AdType.INTERSTITIAL) {
                // The same combined mask given to Appodeal.initialize, so whichever of the two
                // types is loaded can be shown.
                Appodeal.show(appMainActivity, Appodeal.INTERSTITIAL | Appodeal.SKIPPABLE_VIDEO);
            } else {
                Log.e(TAG, "showAd: ad type(" + adType +") is not supported on this network (" + adVendorName + ")");
                return false;
            }
        } else if (adVendorName.equals(STR_MOPUB)) {
            // We can only show Interstitials in Mopub
            if(adType == AdType.INTERSTITIAL) {
                mMoPubInterstitialAd.show();
            } else {
                Log.e(TAG, "showAd: ad type(" + adType +") is not supported on this network (" + adVendorName + ")");
                return false;
            }
        } else {
            Log.e(TAG, "showAd: Unknown ad vendor:" + adVendorName);
            return false;
        }

        Log.d(TAG, "Displayed ad from:" + adVendorName);
        return true;
    }

    /**
     * Tries the primary vendor and then the fallback; additional vendors are not tried here. With
     * forceLoad and nothing shown, loadAndDisplayAd is started so the ad appears once it loads,
     * but the method still returns false because nothing was shown during this call.
     */
    public boolean showInterstitialAd(boolean forceLoad) {
        String primary_ad_vendor = getPrimaryAdVendor();
        String fallback_ad_vendor = getFallbackAdVendor();
        boolean isAdShown = false;

        if (showAd(primary_ad_vendor, AdType.INTERSTITIAL)) {
            isAdShown = true;
        } else if (showAd(fallback_ad_vendor, AdType.INTERSTITIAL)) {
            isAdShown = true;
        }
        // @TODO: Show from other networks if indicated

        if(!isAdShown && forceLoad) {
            loadAndDisplayAd(AdType.INTERSTITIAL);
            isAdShown = false;
        }

        return isAdShown;
    }

    /**
     * Tries the primary vendor and then the fallback. Unlike the interstitial path, forceLoad only
     * starts a preload through loadAd; it registers no hook, so a later call is needed to show the
     * ad.
     */
    public boolean showRewardedAd(boolean forceLoad) {
        String primary_ad_vendor = getPrimaryAdVendor();
        String fallback_ad_vendor = getFallbackAdVendor();
        boolean isAdShown = false;

        if(showAd(primary_ad_vendor, AdType.REWARDED)) {
            isAdShown = true;
        } else if (showAd(fallback_ad_vendor, AdType.REWARDED)) {
            isAdShown = true;
        }

        // @TODO: Show from the next network if any
        if(!isAdShown && forceLoad) {
            loadAd(AdType.REWARDED);
            isAdShown = false;
        }

        return isAdShown;
    }

    public double getFillRate() {
        // Both counters are persisted and include the seeded 1. For example, after 3 successes and
        // 1 failure the result is (1+3)/((1+3)+1) = 4/5 = 0.8.
        return ((double) adSuccessCount) / (adSuccessCount + adFailureCount);
    }

    /**
     * Event hooks. Note: Can referesh MainActivity(Activity calling this function) with extra callbacks here.
     */
    public void onAdClosed(Runnable callback) {
        // Every close listener runs this hook and then the reward-completed hook, so both fire
        // when any interstitial closes, not only after a rewarded ad.
        onAdClosedCallback = callback;
    }

    /**
     * Event hooks. Note: Can referesh MainActivity(Activity calling this function) with extra callbacks here.
     */
    public void onRewardCompleted(Runnable callback) {
        // Runs on ad close for every network. The AdinCube rewarded listener also runs it when the
        // ad completes, and clears it then, so the later hide event finds it empty.
        onRewardCompletedCallback = callback;
    }

    /**
     * Event hooks. Note: Can referesh MainActivity(Activity calling this function) with extra callbacks here.
     */
    public void onAdOpened(Runnable callback) {
        onAdOpenedCallback = callback;
    }

    /**
     * Event hooks. Note: Can referesh MainActivity(Activity calling this function) with extra callbacks here.
     */
    public void onAdClicked(Runnable callback) {
        onAdClickedCallback = callback;
    }

    /**
     * Event hooks. Note: Can referesh MainActivity(Activity calling this function) with extra callbacks here.
     */
    public void onAdLoaded(Runnable callback) {
        // loadAndDisplayAd sets this hook itself, so a caller's registration can be replaced by an
        // internal one, and the other way round.
        onAdLoadedCallback = callback;
    }

    /**
     * Probes for the MoPub class with Class.forName without initialising it. When the class is
     * missing, "mopub" is appended to the disabled list (only once, thanks to the contains check)
     * and persisted, so the vendor getters pass it over. Otherwise it builds the interstitial and
     * wires its events to the shared hooks.
     */
    private void initMopub() {
        try {
            Class.forName("com.mopub.mobileads.MoPubInterstitial", false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            if(!disabledAdNetworks.contains(STR_MOPUB)){
                disabledAdNetworks += "," + STR_MOPUB;
                // commit() writes synchronously, so the disabled list is on disk before setup
                // continues.
                sharedPreferences.edit().putString(PREF_DISABLED_AD_NETWORKS, disabledAdNetworks).commit();
            }
            // MoPub is not enabled in this project
            Log.d(TAG, "Mopub is disabled.");
            return;
        }
        Log.d(TAG, "Initializing Mopub");
        if (appMainActivity != null && adHelper != null) {
            // The ad unit id comes from the IAdHelper implemented by the main activity.
            mMoPubInterstitialAd = new com.mopub.mobileads.MoPubInterstitial(appMainActivity, adHelper.getMoPubAdUnitId());

            //Below listeners are for MoPub
            mMoPubInterstitialAd.setInterstitialAdListener(new com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    Log.d(TAG, "MoPub Ad shown");
                    // Listeners use the static instance rather than an outer reference; both point
                    // to the same object once init() has finished.
                    staticInstanceAdManager.isAdDisplayed = true;
                    if (staticInstanceAdManager.onAdOpenedCallback != null) {
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }
                }

                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    Log.d(TAG, "MoPub Ad Loaded");
                    // Every successful load from any network raises the shared success count used
                    // by getFillRate.
                    incrementAdSuccessCount();
                    staticInstanceAdManager.isMopubLoading = false;
                    if (staticInstanceAdManager.onAdLoadedCallback != null) {
                        // Run first and clear afterwards, so one registration reacts to a single
                        // load; if the hook throws, it is not cleared.
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    Log.e(TAG, "MoPub Ad Failed to load. Error code:" + errorCode);
                    incrementAdFailureCount();
                    // Clearing the flag lets the next loadAd call retry at once; no retry is
                    // scheduled here.
                    staticInstanceAdManager.isMopubLoading = false;
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    Log.d(TAG, "MoPub Ad dismissed");
                    // Recorded before the hooks run, so a close hook that calls getLastAdType sees
                    // this dismissal.
                    lastAdType = AdType.INTERSTITIAL;
                    staticInstanceAdManager.isAdDisplayed = false;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }

                    // The reward hook also runs when an interstitial is dismissed, after the close
                    // hook.
                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    Log.d(TAG, "MoPub Ad Clicked.");
                    if (staticInstanceAdManager.onAdClickedCallback != null) {
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }

                @Override
                public void onInterstitialFinished(MoPubInterstitial interstitial) {

                }

            });
        }
    }

    /**
     * Initialize admob interstitial. Note that Admob only supports Interstitial ads for now
     */
    private void initAdmob() {
        // Unlike MoPub, AdinCube and Appodeal, Admob is not probed for its class; setup only needs
        // the activity and the helper.
        Log.d(TAG, "Initializing Admob");
        if (appMainActivity != null && adHelper != null) {
            mAdmobInterstitialAd = new InterstitialAd(appMainActivity);
            mAdmobInterstitialAd.setAdUnitId(adHelper.getAdMobAdUnitId());

            // Set the AdListener.
            mAdmobInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "Admob Ad dismissed");
                    lastAdType = AdType.INTERSTITIAL;
                    staticInstanceAdManager.isAdDisplayed = false;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }

                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "Admob Ad Failed to load. Error code:" + errorCode);
                    // A failure counts against the fill rate and clears the flag so that the next
                    // load request can be sent.
                    incrementAdFailureCount();
                    staticInstanceAdManager.isAdmobAdLoading = false;
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Admob Ad Loaded");
                    incrementAdSuccessCount();
                    staticInstanceAdManager.isAdmobAdLoading = false;
                    if (staticInstanceAdManager.onAdLoadedCallback != null) {
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }

                @Override
                public void onAdOpened() {
                    Log.d(TAG, "Admob Ad shown");
                    staticInstanceAdManager.isAdDisplayed = true;
                    if (staticInstanceAdManager.onAdOpenedCallback != null) {
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    // Leaving the app is treated as a click and fires the click hook.
                    Log.d(TAG, "Admob Ad Clicked (Left Application)");
                    if (staticInstanceAdManager.onAdClickedCallback != null) {
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }
            });
        }
    }

    /**
     * Builds the Facebook interstitial from the helper's ad unit id and wires its events to the
     * shared hooks; on load errors, how long the loading flag stays set depends on the error code.
     */
    private void initFacebook() {
        Log.d(TAG, "Initializing Facebook");
        if (appMainActivity != null && adHelper != null) {
            mFBInterstitialAd = new com.facebook.ads.InterstitialAd(appMainActivity, adHelper.getFacebookAdUnitId());

            // Set the AdListener.
            mFBInterstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    Log.e(TAG, "FB Ad load error (" + error.getErrorCode() + "):" + error.getErrorMessage());
                    incrementAdFailureCount();
                    // Depending on the error code, wait before allowing another load request
                    if (error.getErrorCode() == 1002) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                staticInstanceAdManager.isFBAdLoading = false;
                            }
                        }, 1000 * 60 * 30); // 30 mins
                    } else if (error.getErrorCode() == 2000
                            || error.getErrorCode() == 2001) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                staticInstanceAdManager.isFBAdLoading = false;
                            }
                        }, 1000 * 30); // 30 seconds
                    } else if (error.getErrorCode() == 1001) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                staticInstanceAdManager.isFBAdLoading = false;
                            }
                        }, 1000 * 30); // 30 seconds
                    } else {
                        staticInstanceAdManager.isFBAdLoading = false;
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.d(TAG, "FB Ad Loaded");
                    incrementAdSuccessCount();
                    // A successful load clears the flag at once, whatever delay an earlier error
                    // had scheduled.
                    staticInstanceAdManager.isFBAdLoading = false;
                    if (staticInstanceAdManager.onAdLoadedCallback != null) {
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.d(TAG, "FB Ad Clicked");
                    if (staticInstanceAdManager.onAdClickedCallback != null) {
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Log.d(TAG, "FB Ad shown");
                    staticInstanceAdManager.isAdDisplayed = true;
                    if (staticInstanceAdManager.onAdOpenedCallback != null) {
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    Log.d(TAG, "FB Ad dismissed");
                    lastAdType = AdType.INTERSTITIAL;
                    staticInstanceAdManager.isAdDisplayed = false;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }

                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }
            });
        }
    }

    /**
     * Initialize Adincube. Note that Adincube only supports Interstitial and Rewarded ads for now
     */
    private void initAdincube() {
        // Probes for the AdinCube class; when it is missing, "adincube" is added to the persisted
        // disabled list, and since that is the default primary vendor, getPrimaryAdVendor will
        // still return it.
        try {
            Class.forName("com.adincube.sdk.AdinCube", false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            if(!disabledAdNetworks.contains(STR_ADINCUBE)){
                disabledAdNetworks += "," + STR_ADINCUBE;
                sharedPreferences.edit().putString(PREF_DISABLED_AD_NETWORKS, disabledAdNetworks).commit();
            }
            // Adincube is not enabled in this project
            Log.d(TAG, "Adincube is disabled.");
            return;
        }

        if (appMainActivity != null && adHelper != null) {
            Log.d(TAG, "Initializing Adincube");
            // The helper's AdinCube id is used as the SDK app key and is set before any listener
            // or init call.
            AdinCube.setAppKey(adHelper.getAdinCubeAdUnitId());

            AdinCubeInterstitialEventListener interstitialListener = new AdinCubeInterstitialEventListener() {
                @Override
                public void onError(String error) {
                    Log.e(TAG, "AdinCube Ad load error: " + error);
                    // AdinCube has no loading flag in this class, so an error only counts against
                    // the fill rate.
                    incrementAdFailureCount();
                }

                @Override
                public void onAdShown() {
                    Log.d(TAG, "AdinCube Ad shown");
                    staticInstanceAdManager.isAdDisplayed = true;
                    if (staticInstanceAdManager.onAdOpenedCallback != null) {
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "AdinCube Ad Clicked");
                    if (staticInstanceAdManager.onAdClickedCallback != null) {
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }

                @Override
                public void onAdHidden() {
                    Log.d(TAG, "AdinCube Ad dismissed");
                    // Any AdinCube interstitial close records INTERSTITIAL; the rewarded listener
                    // below records REWARDED instead.
                    lastAdType = AdType.INTERSTITIAL;
                    staticInstanceAdManager.isAdDisplayed = false;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }

                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }

                @Override
                public void onAdCached() {
                    Log.d(TAG, "AdinCube Ad Loaded");
                    // The AdinCube cache event counts as a successful load, just as the other
                    // networks' loaded events do.
                    incrementAdSuccessCount();
                    if (staticInstanceAdManager.onAdLoadedCallback != null) {
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }
            };
            // The listener is set before init so that it is in place for the events that follow.
            AdinCube.Interstitial.setEventListener(interstitialListener);
            AdinCube.Interstitial.init(appMainActivity);

            // Register InMobi's id share receiver if the class is available
            try {
                // Optional InMobi id-share receiver. It is registered only if the class exists,
                // and any failure is silently ignored. It is registered on the application context,
                // which outlives the activity.
                Class<?> receiverClass = Class.forName("com.inmobi.commons.core.utilities.uid.ImIdShareBroadCastReceiver");
                // newInstance needs a public no-argument constructor; if it is missing or fails,
                // the empty catch leaves the receiver fields unset.
                inmobiReceiver = (BroadcastReceiver) receiverClass.newInstance();
                inmobiIntentFilter = new IntentFilter("com.inmobi.share.id");
                appMainActivity.getApplicationContext().registerReceiver(inmobiReceiver, inmobiIntentFilter);
            } catch (Exception e) {
            }

            // Rewarded events fire the same shared hooks but never touch the success or failure
            // counts, so rewarded loads do not affect getFillRate.
            AdinCubeRewardedEventListener rewardedVideoListener = new AdinCubeRewardedEventListener() {
                @Override
                public void onAdFetched() {
                    Log.d(TAG,  "AdinCube rewarded fetched");
                    if (staticInstanceAdManager.onAdLoadedCallback != null) {
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }

                @Override
                public void onAdShown() {
                    Log.d(TAG, "AdinCube rewarded shown");
                    if (staticInstanceAdManager.onAdOpenedCallback != null) {
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }
                }

                @Override
                public void onError(String error) {
                    // Only logged: the fill rate and the hooks are left unchanged.
                    Log.e(TAG, "AdinCube rewarded error: " + error);
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "AdinCube rewarded clicked");
                    if (staticInstanceAdManager.onAdClickedCallback != null) {
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }

                @Override
                public void onAdHidden() {
                    Log.d(TAG, "AdinCube rewarded hidden");
                    // Recorded before the hooks run, so a close hook can tell that a rewarded ad
                    // ended.
                    lastAdType = AdType.REWARDED;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }

                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }

                @Override
                public void onAdCompleted() {
                    Log.d(TAG, "AdinCube rewarded completed");
                    lastAdType = AdType.REWARDED;
                    // When completion arrives before the hide event, the reward hook runs here and
                    // is cleared, so onAdHidden then runs only the close hook.
                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }
            };
            AdinCube.Rewarded.setEventListener(rewardedVideoListener);
            // Fetching right after setting the listener means the loadAd(REWARDED) call in init()
            // usually finds a fetch already made and only fetches again if nothing is ready.
            AdinCube.Rewarded.fetch(appMainActivity);
        }
    }

    /**
     * Probes for the Appodeal class, disabling "appodeal" in the persisted list when it is
     * missing. Otherwise it initialises Appodeal for interstitials and skippable videos, wires
     * both callback sets to the shared hooks and registers broadcast receivers on the activity.
     */
    private void initAppodeal() {
        try {
            Class.forName("com.appodeal.ads.Appodeal", false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            if(!disabledAdNetworks.contains(STR_APPODEAL)){
                disabledAdNetworks += "," + STR_APPODEAL;
                sharedPreferences.edit().putString(PREF_DISABLED_AD_NETWORKS, disabledAdNetworks).commit();
            }
            // Appodeal is not enabled in this project
            Log.d(TAG, "Appodeal is disabled.");
            return;
        }
        Log.d(TAG, "Initializing Appodeal");
        if (appMainActivity != null && adHelper != null) {
            String appKey = adHelper.getAppodealAdUnitId();

            // The inmobi and chartboost networks are turned off inside Appodeal before it is
            // initialised.
            Appodeal.disableNetwork(appMainActivity, "inmobi");
            Appodeal.disableNetwork(appMainActivity, "chartboost");

            // Set the ad types for targeting
            Appodeal.confirm(Appodeal.SKIPPABLE_VIDEO);
            // The interstitial and skippable-video flags are combined with a bitwise OR into one
            // mask; isAdReady and showAd query and show the same two types.
            Appodeal.initialize(appMainActivity, appKey, Appodeal.INTERSTITIAL | Appodeal.SKIPPABLE_VIDEO);
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean isPrecache) {
                    Log.d(TAG, "Appodeal Interestitial Ad Loaded");
                    incrementAdSuccessCount();
                    if(staticInstanceAdManager.onAdLoadedCallback != null){
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }

                @Override
                public void onInterstitialFailedToLoad() {
                    Log.e(TAG, "Appodeal failed to load Interestitial ad");
                    // Appodeal failures only count against the fill rate; there is no loading flag
                    // for Appodeal.
                    incrementAdFailureCount();
                }

                @Override
                public void onInterstitialShown() {
                    Log.d(TAG, "Appodeal Interestitial Ad shown");
                    staticInstanceAdManager.isAdDisplayed = true;
                    if(staticInstanceAdManager.onAdOpenedCallback != null){
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }
                }

                @Override
                public void onInterstitialClicked() {
                    Log.d(TAG, "Appodeal Interestitial Ad Clicked");
                    if(staticInstanceAdManager.onAdClickedCallback != null){
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }

                @Override
                public void onInterstitialClosed() {
                    Log.d(TAG, "Appodeal Interestitial Ad dismissed");
                    lastAdType = AdType.INTERSTITIAL;
                    staticInstanceAdManager.isAdDisplayed = false;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }
                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }
            });
            Appodeal.setSkippableVideoCallbacks(new SkippableVideoCallbacks() {
                @Override
                public void onSkippableVideoLoaded() {
                    Log.d(TAG, "Appodeal SkippableVideo Ad Loaded");
                    incrementAdSuccessCount();
                    if(staticInstanceAdManager.onAdLoadedCallback != null){
                        staticInstanceAdManager.onAdLoadedCallback.run();
                        staticInstanceAdManager.onAdLoaded(null);
                    }
                }

                @Override
                public void onSkippableVideoFailedToLoad() {
                    Log.e(TAG, "Appodeal failed to load SkippableVideo ad");
                    incrementAdFailureCount();
                }

                @Override
                public void onSkippableVideoShown() {
                    Log.d(TAG, "Appodeal SkippableVideo Ad shown");
                    staticInstanceAdManager.isAdDisplayed = true;
                    if(staticInstanceAdManager.onAdOpenedCallback != null){
                        staticInstanceAdManager.onAdOpenedCallback.run();
                        staticInstanceAdManager.onAdOpened(null);
                    }
                }

                @Override
                public void onSkippableVideoFinished() {
                    Log.d(TAG, "Appodeal SkippableVideo Ad finished");
                    // Finishing a skippable video fires the click hook, not the reward hook; the
                    // reward hook runs only when the video is closed.
                    if(staticInstanceAdManager.onAdClickedCallback != null){
                        staticInstanceAdManager.onAdClickedCallback.run();
                        staticInstanceAdManager.onAdClicked(null);
                    }
                }

                @Override
                public void onSkippableVideoClosed(boolean finished) {
                    Log.d(TAG, "Appodeal SkippableVideo Ad dismissed");
                    // Skippable videos are recorded as INTERSTITIAL and run the reward hook on
                    // close whether or not the video finished.
                    lastAdType = AdType.INTERSTITIAL;
                    staticInstanceAdManager.isAdDisplayed = false;
                    if (staticInstanceAdManager.onAdClosedCallback != null) {
                        staticInstanceAdManager.onAdClosedCallback.run();
                        staticInstanceAdManager.onAdClosed(null);
                    }
                    if (staticInstanceAdManager.onRewardCompletedCallback != null) {
                        staticInstanceAdManager.onRewardCompletedCallback.run();
                        staticInstanceAdManager.onRewardCompleted(null);
                    }
                }
            });

            // Register Appodeal's package added receiver
            appodealReceiver = new AppodealPackageAddedReceiver();
            // This receiver is registered on the activity, unlike the InMobi one, which is
            // registered on the application context.
            appodealIntentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
            appMainActivity.registerReceiver(appodealReceiver, appodealIntentFilter);

            // Register Yandex Metrica's install referrer receiver if the class is available
            try {
                Class<?> yandexMetricsHandlerClass = Class.forName("com.yandex.metrica.MetricaEventHandler");
                // Created reflectively, so the optional class is only needed at run time; any
                // failure is ignored and the receiver fields stay null.
                yandexMetricsHandler = (BroadcastReceiver) yandexMetricsHandlerClass.newInstance();
                yandexMetricsIntentFilter = new IntentFilter("com.android.vending.INSTALL_REFERRER");
                appMainActivity.registerReceiver(yandexMetricsHandler, yandexMetricsIntentFilter);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Add code for initializing your network here.
     */
    public void initAdNetworks() {
        // Runs the MoPub, Admob, Facebook and AdinCube setups in that order. Each setup checks the
        // activity and helper itself; calling this again builds new network objects and sets their
        // listeners once more.
        Log.i(TAG, "Initializing ad networks." + appMainActivity);
        // Initialize Mopub
        initMopub();
        // Initialize Admob
        initAdmob();
        // Initialize Facebook
        initFacebook();
        // Initialize Adincube
        initAdincube();
    }

    public void setAdViewedNow() {
        // Dividing milliseconds by 1000 with integer division truncates to whole seconds, so
        // 1,500,000,000,999 ms becomes 1,500,000,000.
        long ts_now = System.currentTimeMillis() / 1000;
        setUTCLastAdView(ts_now);
        // Stores the received-bytes counter together with the timestamp, so later readers can
        // measure traffic since the last ad view.
        setLastAdViewBytes();
    }

    private void setUTCLastAdView(long utcLastAdView) {
        // The cached value is updated first, so getUTCLastAdView stops re-reading preferences once
        // a time is set.
        this.utcLastAdView = utcLastAdView;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(TS_LAST_AD_VIEW, utcLastAdView);
        editor.commit();
    }

    private void setLastAdViewBytes() {
        sharedPreferences.edit().putLong(LAST_AD_VIEW_BYTES, getUsageBytes()).commit();
    }

    public static long getUsageBytes(){
        // Bytes received so far by this app's uid
        int uid = android.os.Process.myUid();
        // TrafficStats counts bytes received by this uid across all its traffic; the platform
        // counter restarts when the device boots.
        return TrafficStats.getUidRxBytes(uid);
    }

    /**
     * Static so that it works before init(); the preferences are opened from the given context
     * when no instance has opened them yet.
     */
    public static void resetLastAdViewBytes(Context context, long bytes) {
        if(sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putLong(LAST_AD_VIEW_BYTES, bytes).commit();
    }

    private void incrementAdSuccessCount() {
        // Each event is written at once with commit(), so the counts survive the app being killed
        // before any later save.
        adSuccessCount++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(AD_SUCCESS_COUNT, adSuccessCount);
        editor.commit();
    }

    private void incrementAdFailureCount() {
        adFailureCount++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(AD_FAILURE_COUNT, adFailureCount);
        editor.commit();
    }

    /**
     * Picks the override value when enable_primary_vendor_override is 1 and the value is set,
     * otherwise primary_ad_vendor, and falls back to the default when neither is set or the result
     * is in the disabled list. For example, primary_ad_vendor "mopub" with disabled list ",mopub"
     * gives "adincube". It never returns null.
     */
    private String getPrimaryAdVendor() {
        String primary_ad_vendor = null;
        if(AppConfig.getInt("enable_primary_vendor_override") == 1) {
            primary_ad_vendor = AppConfig.getString("override_primary_vendor");
        }
        // The config is read twice, once to test for null and once to assign.
        if (primary_ad_vendor == null && AppConfig.getString("primary_ad_vendor") != null) {
            primary_ad_vendor = AppConfig.getString("primary_ad_vendor");
        }

        if (primary_ad_vendor == null || disabledAdNetworks.contains(primary_ad_vendor)) {
            primary_ad_vendor = defaultPrimaryAdVendor;
        }

        return primary_ad_vendor;
    }

    /**
     * Resolves the fallback vendor with the same precedence as the primary, then makes it differ
     * from the primary. For example, primary "admob" and fallback "admob" give "adincube"; primary
     * "adincube" and fallback "adincube" give "admob". The comparison is case-sensitive, and
     * getPrimaryAdVendor is re-evaluated on each check.
     */
    private String getFallbackAdVendor() {
        String fallback_ad_vendor = null;

        if(AppConfig.getInt("enable_fallback_vendor_override") == 1) {
            fallback_ad_vendor = AppConfig.getString("override_fallback_vendor");
        }

        if (fallback_ad_vendor == null && AppConfig.getString("fallback_ad_vendor") != null) {
            fallback_ad_vendor = AppConfig.getString("fallback_ad_vendor");
        }

        if (fallback_ad_vendor == null || disabledAdNetworks.contains(fallback_ad_vendor)) {
            fallback_ad_vendor = defaultFallbackAdVendor;
        }

        // Fallback network should not be same as primary network
        if(fallback_ad_vendor.equals(getPrimaryAdVendor())) {
            if(!defaultPrimaryAdVendor.equals(getPrimaryAdVendor())) {
                fallback_ad_vendor = defaultPrimaryAdVendor;
            } else if(!defaultFallbackAdVendor.equals(getPrimaryAdVendor())) {
                fallback_ad_vendor = defaultFallbackAdVendor;
            }
        }

        return fallback_ad_vendor;
    }

    /**
     * Splits additional_ad_vendors on commas with no trimming or filtering, so "admob, mopub"
     * yields " mopub", which matches no vendor, and an empty setting yields one empty entry. An
     * unset value gives an empty array, never null, and the disabled list is not consulted.
     */
    private String[] getAdditionalAdVendors() {
        List<String> additional_ad_vendors = new ArrayList<String>();
        String additional_ad_vendors_list = AppConfig.getString("additional_ad_vendors");
        if (additional_ad_vendors_list != null) {
            String[] items = additional_ad_vendors_list.split(",");
            for (String item : items) {
                additional_ad_vendors.add(item);
            }
        }

        return additional_ad_vendors.toArray(new String[0]);
    }

    public static AdType getLastAdType() {
        // REWARDED until the first dismissal is recorded by a listener.
        return lastAdType;
    }

}
