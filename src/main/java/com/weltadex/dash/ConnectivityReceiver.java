package com.weltadex.dash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.vpn.DashVpnService;

/**
 * On a network change, tells the running proxy service to recheck reachability and the VPN
 * service whether there is a network to connect over; at boot, with the VPN expected on, brings
 * the VPN up and launches the main activity, which closes itself once the VPN is connected.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (DashProxyService.isDashProxyServiceStarted()) {
                Intent proxyIntent = new Intent(context, DashProxyService.class);
                // ActProxyService.onStartCommand reads the code from the intent's flags.
                proxyIntent.setFlags(ActAPI.CONNECTIVITY_CHANGE);
                context.startService(proxyIntent);
            }
            // Sent on every change, with or without a network; the VPN service learns which
            // through the "connectivity" extra.
            if (DashVpnService.shouldVpnBeConnected()) {
                startVpnService(context);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (DashVpnService.shouldVpnBeConnected()) {
                startVpnService(context);
                Intent mainIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
                mainIntent.setClassName(context, context.getString(R.string.main_activity));
                // Needed to start an activity from a receiver's context, which has no task of its
                // own.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
        }
    }

    /**
     * Starts the VPN service, telling it whether a network is up at this moment.
     */
    private static void startVpnService(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        Intent vpnIntent = new Intent(context, DashVpnService.class);
        // True only for an active network that is connected; no active network counts as none.
        vpnIntent.putExtra("connectivity", activeNet != null && activeNet.isConnected());
        context.startService(vpnIntent);
    }
}
