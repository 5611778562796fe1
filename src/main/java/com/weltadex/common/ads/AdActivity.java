/*
 * Hosts an ad session. On resume it registers callbacks with the shared AdManager and, after 500
 * ms, asks it to show a rewarded or interstitial ad chosen by the intent's adType extra. It also
 * arms two timers: a DefaultAdActivity replaces the ad if none opens within 15 seconds, and for
 * non-rewarded ads a dialog after 20 seconds offers to leave. When the ad closes, a buy prompt is
 * scheduled and its growing interval is saved in preferences. closeActivity is the shared exit; it
 * cancels both timers, clears the AdManager callbacks and runs the static beforeFinish hook once.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.weltadex.common.GAManager;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.web.MultiBrowserActivity;

import java.lang.reflect.Field;
import java.util.Map;

public class AdActivity extends Activity {

    private static final String TAG = "AdActivity";
    /**
     * Starting buy-prompt interval in seconds: 24*60*60 = 86400, one day, used when no interval
     * has been stored yet.
     */
    private static final long BUY_PROMPT_SHOW_INTERVAL_SEC = 24 * 60 * 60;
    /**
     * Ceiling applied to the stored interval when it is read back: 14 days = 1209600 seconds.
     */
    private static final long MAX_BUY_PROMPT_SHOW_INTERVAL_SEC = 14 * 24 * 60 * 60;
    private static final String PREFS_NAME = "admanager";
    /**
     * Preference key holding the epoch time in seconds of the last buy prompt, written by
     * setUtcLastBuyPrompt.
     */
    private static final String TS_LAST_BUY_PROMPT = "ts_last_buy_prompt";
    /**
     * Static handle to the latest created instance, set in onCreate and passed to IAdHelper calls
     * and Toasts from callbacks.
     */
    private static AdActivity thisActivity = null;
    private static Runnable beforeFinish = null;
    /**
     * Static, so it survives recreation of the activity. It is true while an ad is up or after one
     * opened, which stops onResume from requesting another ad and stops the default-ad timer from
     * firing.
     */
    private static boolean isAdShown = false;
    /**
     * Set just before the buy prompt is posted, so the next onResume, as the activity comes back
     * from the prompt, only clears it instead of requesting another ad.
     */
    private static boolean isPurchasePrompt = false;
    private SharedPreferences sharedPreferences = null;
    private AdManager adManager = null;
    /**
     * Shared by all instances, unlike the per-instance timer handlers below.
     */
    private static Handler showAdHandler = new Handler();
    private long utcLastBuyPrompt = -1;
    private boolean isRewardedAd = false;


    /**
     * Key in the application-wide preferences for the current buy-prompt interval in seconds.
     */
    private static final String PREF_BUY_PROMPT_INTERVAL = "BUY_PROMPT_INTERVAL";


    /**
     * The runnable is run at most once per instance, by closeActivity just before finishing.
     */
    public static void setBeforeFinish(Runnable runnable) {
        beforeFinish = runnable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        // The main activity must implement IAdHelper; otherwise this cast throws
        // ClassCastException.
        IAdHelper helper = (IAdHelper) AdManager.getMainActivity();
        helper.setAdView(thisActivity);


        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to 0 when no prompt has been recorded.
        utcLastBuyPrompt = sharedPreferences.getLong(TS_LAST_BUY_PROMPT, 0);
        adManager = AdManager.getInstance();
        // Calling finish() from onCreate goes straight to onDestroy, so onResume never runs with a
        // null adManager.
        if (adManager == null) {
            Log.e(TAG, "Something went wrong, AdManager isn't initialized properly. Closing the ad view operation.");
            finish();
        } else {
            // A non-null saved state means a recreation, e.g. after rotation, during an ad
            // session; marking the ad as shown keeps onResume from requesting a second ad.
            if(savedInstanceState == null) {
                isAdShown = false;
            }else {
                isAdShown =true;
            }
        }
    }

    private void setUtcLastBuyPrompt(long utcLastBuy) {
        utcLastBuyPrompt = utcLastBuy;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(TS_LAST_BUY_PROMPT, utcLastBuyPrompt);
        // commit writes synchronously, so the timestamp is stored before the method returns.
        editor.commit();
    }

    private Handler showBuyMsgHandler = new Handler();
    /**
     * Shows the helper's purchase offer over this instance, then records the current time in
     * seconds as the last prompt.
     */
    private Runnable showBuyMsgRunnable = new Runnable() {
        @Override
        public void run() {
            IAdHelper helper = (IAdHelper) AdManager.getMainActivity();
            helper.showOptionToBuy(thisActivity);
            setUtcLastBuyPrompt(System.currentTimeMillis() / 1000);

        }
    };

    /**
     * Reads the stored interval (one day if none), caps it at 14 days and stores twice the capped
     * value. Example: the first call reads 86400 and stores 172800, and the next reads 172800 and
     * stores 345600. Once the stored value passes 1209600, the read is capped to 1209600 and
     * 2419200 is stored. The prompt itself follows after 500 ms.
     */
    private void showBuyOrClose() {
        long t = System.currentTimeMillis() / 1000;

        // exponential increase in buy prompt every time
        long buyPromptInterval = Math.min(
                DashNetApplication.prefs().getLong(PREF_BUY_PROMPT_INTERVAL,
                        BUY_PROMPT_SHOW_INTERVAL_SEC),
                MAX_BUY_PROMPT_SHOW_INTERVAL_SEC);
        isPurchasePrompt = true;
        DashNetApplication.prefs().edit().putLong(PREF_BUY_PROMPT_INTERVAL, 2 * buyPromptInterval).apply();

        showBuyMsgHandler.postDelayed(showBuyMsgRunnable, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when an ad is already up or this instance was recreated.
        if(!isAdShown) {
            if (isPurchasePrompt) {
                isPurchasePrompt = false;
            }else {

                // The reward is recorded only when MultiBrowserActivity reports a manually
                // requested ad. With debug on, the details are also shown in a dialog on the main
                // activity. Exceptions are logged rather than thrown out of the callback.
                adManager.onRewardCompleted(new Runnable() {
                    @Override
                    public void run() {
                        isAdShown = false;
                        hideProgress();
                        try {
                            if (MultiBrowserActivity.isManualAdRequested()) {
                                RewardManager.getInstance(getApplicationContext()).recordReward();
                            }
                            if (debug) {
                                String dbgMsg = RewardManager.getInstance(getApplicationContext()).getRewardDetailsDebug();
                                Log.d(TAG, dbgMsg);

                                AlertDialog alertDialog = new AlertDialog.Builder(
                                        AdManager.getMainActivity()).create();
                                alertDialog.setTitle("Alert");
                                alertDialog.setMessage(dbgMsg);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                // Showing Alert Message
                                alertDialog.show();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception while recording the reward:" + ex.getMessage());
                        }
                    }
                });
                // Closing the ad does not finish the activity here; showBuyOrClose schedules the
                // buy prompt instead.
                adManager.onAdClosed(new Runnable() {
                    @Override
                    public void run() {
                        isAdShown = false;
                        hideProgress();
                        showBuyOrClose();
                    }
                });

                // Opening the ad cancels the 15-second default-ad timer; the skip timer stays
                // armed.
                adManager.onAdOpened(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        isAdShown = true;
                        GAManager.reportScreenView("Ad opened");
                        showDefaultAdHandler.removeCallbacks(showDefaultAdRunnable);

                    }
                });

                adManager.onAdClicked(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        GAManager.reportEvent("Ad Clicked");
                    }
                });

                // The ad is requested 500 ms after resume, and the check inside drops the request
                // if the user left in the meantime.
                showAdHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = AdActivity.this.getIntent();
                        // No ad is requested once the user has left this screen.
                        if (intent != null && !isFinishing()) {
                            // The extra holds an enum ordinal, defaulting to INTERSTITIAL; an
                            // ordinal outside the enum's range throws
                            // ArrayIndexOutOfBoundsException.
                            AdManager.AdType adType = AdManager.AdType.values()[intent.getIntExtra("adType",
                                    AdManager.AdType.INTERSTITIAL.ordinal())];
                            if (adType == AdManager.AdType.REWARDED) {
                                // A false result means no rewarded ad could be shown, so the user
                                // is told and the activity closes.
                                if (!adManager.showRewardedAd(true)) {
                                    Toast.makeText(thisActivity, "Rewarded Videos not available at this moment. Please Try Again Later.", Toast.LENGTH_LONG).show();
                                    closeActivity();
                                }
                            } else {
                                adManager.showInterstitialAd(true);
                            }
                        }

                    }
                }, 500);
                // Read synchronously here so isRewardedAd is set before the skip timer is armed
                // below.
                Intent intent = AdActivity.this.getIntent();
                if (intent != null) {
                    AdManager.AdType adType = AdManager.AdType.values()[intent.getIntExtra("adType",
                            AdManager.AdType.INTERSTITIAL.ordinal())];
                    if (adType == AdManager.AdType.REWARDED) {
                        isRewardedAd = true;
                    }
                }

                // Fallback: if no ad has opened after 15 s, the default ad replaces it.
                showDefaultAdHandler.postDelayed(showDefaultAdRunnable,  15000);
                // Rewarded ads get no skip offer; other ads get one after 20 s.
                if(!isRewardedAd) {
                    skipAdViewHandler.postDelayed(skipAdViewRunnable, 20*1000);
                }
                GAManager.reportScreenView("Displaying Ad");
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Leaving the screen, e.g. by back, cancels the pending timers; a recreated activity
        // leaves them to fire.
        if (isFinishing()) {
            showDefaultAdHandler.removeCallbacks(showDefaultAdRunnable);
            skipAdViewHandler.removeCallbacks(skipAdViewRunnable);
        }
        super.onDestroy();
    }

    /**
     * Passing null to each AdManager setter replaces the callbacks registered in onResume.
     * isFinished keeps beforeFinish from running twice when several exit paths meet, e.g. the
     * default-ad timer and a button.
     */
    private void closeActivity() {
        showDefaultAdHandler.removeCallbacks(showDefaultAdRunnable);
        skipAdViewHandler.removeCallbacks(skipAdViewRunnable);
        if (null != adManager) {
            adManager.onAdLoaded(null);
            adManager.onAdClosed(null);
            adManager.onAdClicked(null);
            adManager.onAdOpened(null);
            adManager.onRewardCompleted(null);
        }
        if (!isFinished && null != beforeFinish) {
            beforeFinish.run();
            isFinished = true;
        }
        finish();
    }

    /**
     * Starts the house ad screen; callers close this activity right after.
     */
    public void showDefaultAd() {
        Intent intent = new Intent(this, DefaultAdActivity.class);
        this.startActivity(intent);
    }

    /**
     * Hands the purchase to the main activity's helper, then closes.
     */
    public void onBtnBuyNowClick(View view) {
        IAdHelper helper = (IAdHelper) AdManager.getMainActivity();
        helper.handlePurchase();
        Toast.makeText(this, "Buy Data Now", Toast.LENGTH_SHORT).show();
        closeActivity();
    }

    public void onBtnCommercialBreakClick(View view) {
        closeActivity();
    }

    public void onBtnVideoRewardClick(View view) {
        // Requests a rewarded ad through MultiBrowserActivity without closing this activity.
        MultiBrowserActivity.showAd(AdManager.AdType.REWARDED);
    }

    /**
     * When true, reward callbacks log the reward details and show them in a dialog.
     */
    static boolean debug = false;

    /**
     * Guards beforeFinish so closeActivity runs it at most once for this instance.
     */
    private boolean isFinished = false;

    private Handler showDefaultAdHandler = new Handler();
    private Runnable showDefaultAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires only if no ad opened. Setting isAdShown first stops a later onResume from
            // requesting an ad while the default ad is up.
            if (!isAdShown) {
                isAdShown = true;
                showDefaultAd();
                closeActivity();
            }
        }
    };

    private static AlertDialog optionToSkipAdDlg = null;
    private Handler skipAdViewHandler = new Handler();
    /**
     * Shows a non-cancelable dialog on whichever activity is currently resumed, since the ad may
     * be drawn by another activity. YES forecloses at once and NO asks again in 20 s. If no
     * activity is found or the dialog cannot be shown, the ad is foreclosed after one second.
     */
    private Runnable skipAdViewRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Activity currActivity = getRunningActivity();
                if(currActivity == null){
                    Log.e(TAG,"Couldn't find the ad activity, cannot provide option to skip. will foreclose ad.");
                    foreCloseAd(1);
                }
                else {
                    Log.d(TAG,"Top activity:"+getRunningActivity());
                    optionToSkipAdDlg = new AlertDialog.Builder(currActivity).create();
                    optionToSkipAdDlg.setMessage("Would you like to connect VPN now?");
                    optionToSkipAdDlg.setCancelable(false);

                    optionToSkipAdDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                            "YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    foreCloseAd(0);
                                }
                            });

                    optionToSkipAdDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                            "NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    skipAdViewHandler.postDelayed(skipAdViewRunnable,20*1000);
                                }
                            });

                    if (optionToSkipAdDlg != null) {
                        try {
                            optionToSkipAdDlg.show();
                        }  catch (Exception ex) {
                            Log.e(TAG, "optionToSkipAdDlg Exception " + ex.getMessage() + ", Will foreclose ad.");
                            foreCloseAd(1);
                        }
                    }

                }
            }catch (Exception ex) {
                Log.e(TAG,"Exception while trying to show option to skip ad, foreclosing the ad."+ex.getMessage());
                // Any other failure forecloses without delay.
                foreCloseAd(0);
            }
        }
    };

    public void hideProgress() {
        IAdHelper helper = (IAdHelper) AdManager.getMainActivity();
        helper.hideProgress(thisActivity);
    }



    /**
     * Reads the framework's ActivityThread through reflection and returns the first activity
     * record whose paused flag is false. If several qualify, the map's iteration order decides.
     * Returns null when none qualifies or any reflective step throws.
     */
    public static Activity getRunningActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"Exception while finding ad activity:"+ex.getMessage());
        }
        return null;
    }

    /**
     * Closes this activity, then after delay seconds starts the main activity's class with
     * CLEAR_TOP, which finishes activities above an existing instance of it. Example:
     * foreCloseAd(1) starts it after 1000 ms.
     */
    private void foreCloseAd(int delay) {
        Log.i(TAG,"ForeClosing Ad in "+delay+" seconds.");
        closeActivity();
        skipAdViewHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(),AdManager.getMainActivity().getClass());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AdActivity.this.startActivity(i);
            }
        },delay*1000);
    }

}
