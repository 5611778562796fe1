/*
 * Keeps a "should the VPN be connected" flag in a shared preferences file and uses it to drive a
 * base VPN service. startVPN sets the flag true and then asks the base class to start this service
 * class. stopVPN sets the flag false and then stops it. The shouldBeConnected override reads that
 * flag, so it reflects the last start or stop call. A Handler bound to the service shows posted
 * messages as toasts.
 */
package com.weltadex.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.actclient.ActVpnService;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DashVpnService extends ActVpnService implements Handler.Callback
{
    private static final String TAG = "DashVpnService";
    private Handler mHandler;

    @Override
    public void onCreate()
    {
        Log.e(TAG, "onCreate");

        super.onCreate();

        // The handler is created only once per service instance, on the thread running onCreate,
        // and passes its messages to handleMessage.
        if (mHandler==null)
        {
            mHandler = new Handler(this);
        }
    }

    @SuppressLint("InlinedApi")
    public static boolean shouldVpnBeConnected()
    {
        boolean toConnect = false;

        // The VPN API is only available from Ice Cream Sandwich on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // MODE_MULTI_PROCESS makes the file be reread, so a flag written by another process is
            // seen instead of a stale cached value.
            SharedPreferences settings = DashNetApplication.getInstance().getSharedPreferences("vpnSettings", Context.MODE_MULTI_PROCESS);
            if (settings.getBoolean("vpnShouldBeConnected", false))
            {
                toConnect = true;
            }
        }
        Log.d(TAG, "ShouldVpnBeConnected:" + toConnect);
        return toConnect;
    }

    @Override
    public boolean shouldBeConnected()
    {
        return shouldVpnBeConnected();
    }

    @Override
    public Context getAppContext()
    {
        return DashNetApplication.getInstance();
    }

    @Override
    public Class<?> getVpnServiceClass()
    {
        return DashVpnService.class;
    }

    public static Intent startVPN()
    {
        SharedPreferences settings = DashNetApplication.getInstance().getSharedPreferences("vpnSettings", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor preferencesEditor = settings.edit();

        preferencesEditor.putBoolean("vpnShouldBeConnected", true);
        // commit writes synchronously, so the flag is stored before the start request is issued.
        preferencesEditor.commit();

        return ActVpnService.startVPN(DashNetApplication.getInstance(), DashVpnService.class);
    }

    public static void stopVPN()
    {
        SharedPreferences settings = DashNetApplication.getInstance().getSharedPreferences("vpnSettings", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        // The flag is cleared before stopping, so shouldVpnBeConnected returns false from then on.
        preferencesEditor.putBoolean("vpnShouldBeConnected", false);
        preferencesEditor.commit();

        ActVpnService.stopVPN();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg!=null)
        {
            // msg.what is passed as a string resource id, so senders must put a resource id there.
            Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
        }
        // Returns true even for a null message, so every message counts as handled.
        return true;
    }
}
