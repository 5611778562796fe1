/*
 * Runs on the IntentService worker thread each time it is started with appName, message and icon
 * extras. While the VPN is sponsored, connected and not in rewarded mode, it makes two checks in
 * order. The first disconnects once too much time has passed since the last ad view. The second
 * compares bytes used since the last ad view against soft and hard limits. Limits come from
 * AppConfig, where 0 means unset and is replaced by the defaults below, and both checks route
 * messages through showNotification, which throttles repeats of the same text using the
 * "admanager" preferences.
 */
package com.weltadex.common;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.weltadex.common.ads.AdManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.vpn.DashVpnService;

/**
 * Service that checks, for a sponsored and connected VPN, the time and the
 * interface data usage since the last ad view. When the configured limits
 * are reached it notifies the user via system notifications and, for the
 * hard limit or the VPN timeout, disconnects the VPN.
 */
public class UsageCheckService extends IntentService {
    private static final String TAG = "UsageCheckService";
    // one notification per hour, if not set in the app config
    private static final int DEFAULT_NOTIFICATION_INTERVAL = 1000 * 60 * 60;
    // soft limit, if not set in the app config
    private static final int DEFAULT_SOFT_LIMIT_BYTES = 51200000;
    // hard limit, if not set in the app config
    private static final int DEFAULT_HARD_LIMIT_BYTES = 204800000;
    // VPN timeout is 2 hours, if not set in the app config
    private static final int DEFAULT_VPN_TIMEOUT = 7200;
    /**
     * Preferences key holding the text of the last notification shown, so repeats of the same
     * message can be throttled.
     */
    private static final String LAST_NOTIFIED_MSG = "last_notified_msg";

    /**
     * Opened lazily on the first intent; holds the ad-view byte baseline and the last
     * notification's timestamp and text.
     */
    private SharedPreferences admanagerSharedPreferences = null;

    public UsageCheckService() {
        super("UsageCheckService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing appIconResId becomes 0. The timeout check runs before the usage check, and
        // each logs exceptions from its body instead of propagating them.
        Log.i(TAG, "Service running");
        if (admanagerSharedPreferences == null) {
            admanagerSharedPreferences = getApplicationContext().getSharedPreferences("admanager", Context.MODE_PRIVATE);
        }
        String appName = intent.getStringExtra("appName");
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        int appIconResId = intent.getIntExtra("appIconResId", 0);
        checkPeriodicDisconnectTimeout(appName, hardLimitMsg, softLimitMsg, appIconResId);
        checkUsageFromInterface(appName, hardLimitMsg, softLimitMsg, appIconResId);
    }

    /**
     * Compares seconds since the last ad view with VPN_TIMEOUT_INTERVAL, also in seconds. With the
     * 7200 default, a last view at 1000 and now 9000 give 8000 > 7200, so the hard-limit message
     * is shown and the VPN stopped; a gap of exactly 7200 does not trigger.
     */
    private void checkPeriodicDisconnectTimeout(final String appName, final String hardLimitMsg, final String softLimitMsg, final int appIconResId) {
        if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
            boolean inRewardedMode = MultiBrowserActivity.isInRewardedMode();
            if (!inRewardedMode) {
                try {

                    long lastAdViewTS = AdManager.getInstance().getUTCLastAdView();
                    long nowTS = System.currentTimeMillis() / 1000l;
                    long vpnTimeoutSec = AppConfig.getLong(AppConfig.VPN_TIMEOUT_INTERVAL);
                    if (0 == vpnTimeoutSec)
                        vpnTimeoutSec = DEFAULT_VPN_TIMEOUT;
                    if ((nowTS - lastAdViewTS) > vpnTimeoutSec) {
                        Log.d(TAG, "VPN Timeout Reached, taking action.");
                        showNotification(appName, hardLimitMsg, appIconResId);
                        Log.d(TAG, "Disconnecting...");
                        DashVpnService.stopVPN();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Failed to check usage from interface: " + ex.toString());
                }
            }

        }
    }

    /**
     * Usage is measured as the current byte counter minus the count stored at the last ad view.
     */
    private void checkUsageFromInterface(final String appName, final String hardLimitMsg, final String softLimitMsg, final int appIconResId) {
        if (ActAPI.isSponsored() && ActAPI.isVpnConnected()) {
            boolean inRewardedMode = MultiBrowserActivity.isInRewardedMode();
            if (!inRewardedMode) {
                try {
                    long lastBytes = admanagerSharedPreferences.getLong("last_ad_view_bytes", 0L);
                    long curBytes = AdManager.getUsageBytes();
                    // A counter at or below the baseline is taken as a reset: the baseline moves
                    // to the current value and no limit is checked this round.
                    if (curBytes <= lastBytes) {
                        Log.d(TAG, "Looks like interface stats are reset, curUsage:" + curBytes + ", adViewedUsage:" + lastBytes);
                        AdManager.resetLastAdViewBytes(getApplicationContext(), curBytes);
                    } else {
                        long diff = curBytes - lastBytes;
                        Log.d(TAG, curBytes + "," + lastBytes + "," + diff);
                        // The hard limit is tested first, so when both limits are exceeded only
                        // the hard message is shown. With defaults, baseline 100,000,000 and
                        // current 320,000,000 give 220,000,000 >= 204,800,000, which disconnects;
                        // current 160,000,000 gives 60,000,000, which only raises the soft notice.
                        long hardLimitBytes = AppConfig.getLong(AppConfig.USAGE_HARD_LIMIT);
                        if (0 == hardLimitBytes)
                            hardLimitBytes = DEFAULT_HARD_LIMIT_BYTES;
                        if (diff >= hardLimitBytes) {
                            Log.d(TAG, "Hard Limit Reached, taking action.");
                            showNotification(appName, hardLimitMsg, appIconResId);
                            Log.d(TAG, "Disconnecting...");
                            DashVpnService.stopVPN();
                        } else {
                            long softLimitBytes = AppConfig.getLong(AppConfig.USAGE_SOFT_LIMIT);
                            if (0 == softLimitBytes)
                                softLimitBytes = DEFAULT_SOFT_LIMIT_BYTES;
                            if (diff >= softLimitBytes) {
                                Log.d(TAG, "Soft Limit Reached, taking action.");
                                showNotification(appName, softLimitMsg, appIconResId);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to check usage from interface: " + ex.toString());
                }
            }
        }

    }

    /**
     * Throttling applies only when msg matches the last shown text, ignoring case; a different
     * message is shown at once. Because the timeout check also passes the hard-limit text, it
     * shares throttling with the hard limit.
     */
    private void showNotification(final String appName, final String msg, final int appIconResId) {
        boolean showNotif = true;
        // check if we've already notified for this msg and the interval has not elapsed
        String lastMsg = admanagerSharedPreferences.getString(LAST_NOTIFIED_MSG, null);
        if (lastMsg != null && lastMsg.equalsIgnoreCase(msg)) {
            long lastNotifiedTS = admanagerSharedPreferences.getLong(AppConfig.LAST_LOCAL_NOTIF_TIMESTAMP, 0L);
            // LOCAL_NOTIF_INTERVAL is in milliseconds here, matching the millisecond timestamp
            // stored below; the default is 3,600,000, one hour.
            long notifInterval = AppConfig.getLong(AppConfig.LOCAL_NOTIF_INTERVAL);
            if (0 == notifInterval)
                notifInterval = DEFAULT_NOTIFICATION_INTERVAL;
            // A zero timestamp means nothing has been recorded yet, so the notification is shown.
            if (lastNotifiedTS > 0L) {
                long diff = System.currentTimeMillis() - lastNotifiedTS;
                if (diff < notifInterval) {
                    Log.d(TAG, "Notification is not due yet, will not notify.");
                    showNotif = false;
                }
            }
        }
        if (showNotif) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            // Tapping the notification opens the app's launcher activity, and auto-cancel removes
            // the notification afterwards.
            Intent launchIntent = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 0);
            Notification.Builder mBuilder =
                    new Notification.Builder(getApplicationContext())
                            .setSmallIcon(appIconResId)
                            .setContentTitle(appName)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, so each new soft or hard notice replaces the previous one instead of
            // stacking.
            int mId = 123456;
            // mId allows you to update the notification later on.
            mNotificationManager.notify(mId, mBuilder.build());
            // update prefs with current time
            admanagerSharedPreferences.edit().putLong(AppConfig.LAST_LOCAL_NOTIF_TIMESTAMP, System.currentTimeMillis()).commit();
            // update last msg notified
            admanagerSharedPreferences.edit().putString(LAST_NOTIFIED_MSG, msg).commit();
        }
    }
}
