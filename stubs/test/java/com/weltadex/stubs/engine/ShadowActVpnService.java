/*
 * Stand-in for the acceleration engine's VPN side (native library "actclient"), as far as
 * ActVpnService's native methods reach it: a Robolectric shadow of
 * com.weltadex.dash.actclient.ActVpnService. The service registers itself for the tun callbacks;
 * vpnConnect then brings the tun up, on the main looper as the engine's own thread would, by
 * calling the service's prepare_and_start_vpn_callback with the engine's tun settings (the tun
 * device itself is ShadowVpnServiceBuilder); vpnDisconnect calls stop_vpn_callback;
 * ActAPI.isVpnConnected tells which.
 */
package com.weltadex.stubs.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@Implements(ActVpnService.class)
public class ShadowActVpnService extends ShadowVpnService {
    private static final String TAG = "ShadowActVpnService";

    // The engine's tun settings.
    public static final String TUN_NAME = "tun0";
    public static final String TUN_ADDRESS = "10.8.0.2";
    public static final int TUN_PREFIX = 32;
    public static final String TUN_ROUTE = "0.0.0.0";
    public static final int TUN_ROUTE_PREFIX = 0;
    public static final String TUN_DNS = "10.8.0.1";
    public static final int TUN_MTU = 1500;

    private static ActVpnService tunService;
    private static ActVpnService protectService;
    private static volatile boolean connected;
    private static int tunFd;

    @RealObject
    private ActVpnService realService;

    /**
     * Also clears ActVpnService's own static state (state, interface, receiver), so each test
     * starts with the VPN down.
     */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(ActVpnService.class, "state", ActVpnService.Disconnected);
        ParcelFileDescriptor tun = ReflectionHelpers.getStaticField(ActVpnService.class, "mInterface");
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.e(TAG, "reset: " + e.getMessage());
            }
        }
        ReflectionHelpers.setStaticField(ActVpnService.class, "mInterface", null);
        ReflectionHelpers.setStaticField(ActVpnService.class, "vpnStateReceiver", null);
        tunService = null;
        protectService = null;
        connected = false;
        tunFd = 0;
    }

    @Implementation
    protected void setSockProtectCallback() {
        protectService = realService;
    }

    @Implementation
    protected void setTunInterfaceCallbacks() {
        tunService = realService;
    }

    @Implementation
    protected static void vpnConnect() {
        final ActVpnService service = tunService;
        if (service == null) {
            Log.e(TAG, "vpnConnect: no service registered for the tun callbacks");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunFd = service.prepare_and_start_vpn_callback(TUN_NAME, TUN_ADDRESS, TUN_PREFIX, TUN_ROUTE, TUN_ROUTE_PREFIX, TUN_DNS, TUN_MTU);
                connected = tunFd > 0;
                Log.i(TAG, "vpnConnect: tun fd " + tunFd);
            }
        });
    }

    @Implementation
    protected static void vpnDisconnect() {
        connected = false;
        tunFd = 0;
        ActVpnService.stop_vpn_callback();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static int getTunFd() {
        return tunFd;
    }

    public static ActVpnService getTunService() {
        return tunService;
    }

    public static ActVpnService getProtectService() {
        return protectService;
    }
}
