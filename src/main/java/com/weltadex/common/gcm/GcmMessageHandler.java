/*
 * Receives push messages through the Google Play services GCM listener and turns each one into a
 * system notification. onMessageReceived reads the message text and product code from the payload.
 * It looks up the activity class and default title for that code in the two static maps and hands
 * them to createNotification, which builds an intent for that activity and posts the notification.
 * Messages with a missing or unknown product code are logged and dropped.
 */
package com.weltadex.common.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.Map;

public class GcmMessageHandler extends GcmListenerService {
    private static final String TAG = "GcmMessageHandler";

    /**
     * Every notification is posted under this one id, so a new message replaces the one still
     * showing instead of adding another.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 42;

    /**
     * Keyed by product code. A code must appear here for its message to be shown, and its value is
     * a fully qualified class name that createNotification resolves with Class.forName.
     */
    public static final Map<String, String> activityClassMap = new HashMap<String, String>();
    public static final Map<String, String> titleMap = new HashMap<String, String>();
    static {
        activityClassMap.put("ADV", "com.weltadex.dashvpn.DashVPNMainActivity"); // Dash VPN
        activityClassMap.put("ADN", "com.weltadex.dashnet.DashNetMainActivity"); // Dash Net
        activityClassMap.put("ADE", "com.weltadex.corp.dashnet.DashNetMainActivity"); // Dash Net Enterprise
        activityClassMap.put("AFV", "org.freevpn.FreeVPNActivity"); // Free VPN

        titleMap.put("ADV", "Dash VPN");
        titleMap.put("ADN", "Dash Net");
        titleMap.put("ADE", "Dash Net Enterprise");
        titleMap.put("AFV", "Free VPN");
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(TAG, "Received message: from:" + from + ", data:" + data);
        final String message = data.getString("message");
        final String productCode = data.getString("product_code");
        if (productCode != null && activityClassMap.containsKey(productCode)) {
            // A value under the payload key "tittle" overrides the title; when that key is absent
            // the product's name from titleMap is used, e.g. "ADN" gives "Dash Net".
            String title = data.getString("tittle", titleMap.get(productCode));
            try {
                createNotification(title, message, activityClassMap.get(productCode));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e(TAG, "Will not notify the message, invalid product code:" + productCode);
        }
    }

    private void createNotification(String title, String body, String activityClassName) throws ClassNotFoundException {
        final Context context = getBaseContext();
        final Intent notificationIntent = new Intent(context, Class.forName(activityClassName));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a matching pending intent take this intent's contents, and
        // FLAG_ONE_SHOT lets it fire only once.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Resolves a drawable named ic_launcher in the running app's own package at run time;
        // getIdentifier returns 0 when no such resource exists.
        final int notifIconResId = getResources().getIdentifier("ic_launcher", "drawable",
                getPackageName());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(notifIconResId)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.getNotification());
    }
}
