/*
 * Stand-in for the Appodeal SDK's package-added receiver: it only logs the broadcast.
 */
package com.appodeal.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppodealPackageAddedReceiver extends BroadcastReceiver {
    private static final String TAG = "AppodealPackageAdded";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent);
    }
}
