package com.weltadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * An intent receiver that receives events from the system's alarm manager. Its purpose
 * is to trigger the usage monitoring service (UsageCheckService) at regular intervals
 * in order to check for monetization / usage policies.
 */
public class UsageCheckAlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 987654;
    private static final String DEF_HARD_LIMIT_MSG = "Saving Battery, open the app to reconnect VPN.";
    private static final String DEF_SOFT_LIMIT_MSG = "Click here and install new apps to help us provide you free VPN service.";

    /**
     * Forwards the alarm to UsageCheckService, filling defaults for any extra that is missing so
     * the service always receives names and messages.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("UsageCheckAlarmReceiver", "Received event, context:"+context+", intent:"+intent+", action:"+intent.getAction());
        Intent uIntent = new Intent(context, UsageCheckService.class);
        String appName = intent.getStringExtra("appName");
        if (appName==null)
            appName = getApplicationName(context);
        String hardLimitMsg = intent.getStringExtra("hardLimitMsg");
        if (hardLimitMsg==null)
            hardLimitMsg = DEF_HARD_LIMIT_MSG;
        String softLimitMsg = intent.getStringExtra("softLimitMsg");
        if (softLimitMsg==null)
            softLimitMsg = DEF_SOFT_LIMIT_MSG;
        // The app's icon when absent, as it is passed on as the notification's small icon.
        int appIconResId = intent.getIntExtra("appIconResId", context.getApplicationInfo().icon);
        uIntent.putExtra("appName", appName);
        uIntent.putExtra("hardLimitMsg", hardLimitMsg);
        uIntent.putExtra("softLimitMsg", softLimitMsg);
        uIntent.putExtra("appIconResId", appIconResId);
        context.startService(uIntent);
    }

    /**
     * Uses the label resource when there is one, otherwise the unlocalized label.
     */
    private static String getApplicationName(final Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

}
