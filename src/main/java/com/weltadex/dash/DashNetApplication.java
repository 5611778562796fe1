/*
 * Gives process-wide access to settings and services. onCreate stores the instance, and each
 * static helper reaches the context through it, so none may run before the Application is created.
 * Settings are booleans in the private "settings" preferences, each with its own default, written
 * with commit. The class also schedules the repeating usage check alarm and hands out the
 * analytics tracker. It keeps a flag that activities set on resume and clear on pause or stop.
 */
package com.weltadex.dash;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.weltadex.common.AppConfig;
import com.weltadex.common.GAManager;
import com.weltadex.common.UsageCheckAlarmReceiver;
import com.weltadex.dash.actclient.ActAPI;

/**
 * Application object: holds the "settings" preferences the settings screen writes, the data
 * directory, the product flags from string resources, and the analytics tracker.
 */
public class DashNetApplication extends Application {
    private static final String TAG = "DashNetApplication";
    private static final String SETTINGS_PREFS = "settings";
    private static final String PREF_CHECK_FOR_UPDATE = "pref_check_for_update";
    private static final String PREF_NOTIFY_UPDATE = "pref_notify_update";
    private static final String PREF_CA_CERT_CHECK = "pref_ca_cert_check";
    private static final String PREF_CA_CERT_INSTALLED = "pref_ca_cert_installed";
    private static final String PREF_SSL_ACCELERATE = "pref_key_ssl_accelerate";

    /**
     * Set in onCreate; the static helpers dereference it and throw NullPointerException if called
     * before then.
     */
    private static DashNetApplication instance = null;
    /**
     * True between an activityResumed call and the next activityPaused or activityStopped call.
     */
    private static boolean activityVisible = false;

    public enum TrackerName {
        APP_TRACKER
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static DashNetApplication getInstance() {
        return instance;
    }

    public static SharedPreferences prefs() {
        return instance.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    public static String dataDir() {
        return instance.getApplicationInfo().dataDir;
    }

    public static String getProductCode() {
        return instance.getString(R.string.product_short_code);
    }

    public static boolean isEnterprise() {
        // parseBoolean gives true only for the text "true", ignoring case; any other resource text
        // gives false.
        return Boolean.parseBoolean(instance.getString(R.string.is_enterprise));
    }

    public static boolean canBeSponsored() {
        return Boolean.parseBoolean(instance.getString(R.string.can_be_sponsored));
    }

    public static boolean isTablet(Context context) {
        // Keeps only the size bits of screenLayout and compares them with the size constants:
        // xlarge (4) and large (3) pass, normal (2) and small (1) do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The registration is the user name kept by the engine.
     */
    public String getUserRegistration() {
        return ActAPI.getUserName();
    }

    /**
     * Starts GAManager's tracker on first use; every name gets that one tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        GAManager.initialize(this);
        return GAManager.getTracker();
    }

    /**
     * Repeats the usage check alarm every fifteen minutes, with the limit messages of the app
     * config loaded at that time; the receiver fills defaults for any that is missing.
     */
    public void scheduleUsageCheck() {
        Intent intent = new Intent(this, UsageCheckAlarmReceiver.class);
        intent.putExtra("appName", getString(R.string.app_name));
        intent.putExtra("hardLimitMsg", AppConfig.getString(AppConfig.USAGE_HARD_LIMIT_MSG));
        intent.putExtra("softLimitMsg", AppConfig.getString(AppConfig.USAGE_SOFT_LIMIT_MSG));
        intent.putExtra("appIconResId", R.drawable.ic_launcher);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras. Calling this again therefore replaces the existing alarm rather than adding
        // a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UsageCheckAlarmReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An inexact alarm on elapsed realtime that wakes the device. The first check comes about
        // fifteen minutes from now, not at once, and the system may shift later ones to batch
        // alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        Log.d(TAG, "scheduleUsageCheck");
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static void activityStopped() {
        activityVisible = false;
    }

    public static boolean isCheckUpdateEnabled() {
        // Update checks default to on until the user turns them off.
        return prefs().getBoolean(PREF_CHECK_FOR_UPDATE, true);
    }

    public static void setCheckUpdateEnabled(boolean enabled) {
        // commit writes synchronously, so the value is stored before the setter returns.
        prefs().edit().putBoolean(PREF_CHECK_FOR_UPDATE, enabled).commit();
    }

    public static void setNotifyUpdateEnabled(boolean enabled) {
        prefs().edit().putBoolean(PREF_NOTIFY_UPDATE, enabled).commit();
    }

    public static boolean isCaCertCheckEnabled() {
        return prefs().getBoolean(PREF_CA_CERT_CHECK, true);
    }

    public static void setCaCertCheckEnabled(boolean enabled) {
        prefs().edit().putBoolean(PREF_CA_CERT_CHECK, enabled).commit();
    }

    public static void setCaCertInstalled(boolean installed) {
        prefs().edit().putBoolean(PREF_CA_CERT_INSTALLED, installed).commit();
    }

    public static boolean isSSLAccelerationEnabled() {
        // Defaults to off; DashProxyService.loadConfig copies this value into the engine config.
        return prefs().getBoolean(PREF_SSL_ACCELERATE, false);
    }

    public static void setSSLAccelerationEnabled(boolean enabled) {
        prefs().edit().putBoolean(PREF_SSL_ACCELERATE, enabled).commit();
    }
}
