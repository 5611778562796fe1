/*
 * Abstract VpnService base through which a native engine brings an Android tun interface up and
 * down. Its state, the interface descriptor and the ResultReceiver are static, so the static
 * startVPN, stopVPN and stop_vpn_callback see the same values as the running instance. A start
 * without a "connectivity" extra registers the native callbacks and calls vpnConnect; the engine
 * then calls prepare_and_start_vpn_callback to build the interface and get its file descriptor,
 * and sock_protect_callback for its own sockets. Each state change is sent to the receiver, if
 * any, as the state code plus a "state" text. Subclasses decide whether the VPN should be up and
 * supply the context and their own class.
 */
package com.weltadex.dash.actclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class ActVpnService extends VpnService {
  /**
   * These codes go out as the ResultReceiver result code and come back from getState; Failed is
   * the only negative one.
   */
  public static final int Disconnected = 0;
  public static final int Connecting = 1;
  public static final int Retrying = 2;
  public static final int Connected = 3;
  public static final int Failed = -1;
  private static final String TAG = "ActVpnService";
  /**
   * Static, so a new service instance starts from whatever state the last one left behind.
   */
  private static int state = Disconnected;
  // The VPN interface.
  private static ParcelFileDescriptor mInterface = null;
  private static PendingIntent mConfigureIntent;
  /**
   * Kept across starts and cleared in onDestroy, so later intents without a receiver still report
   * to the last one given.
   */
  private static ResultReceiver vpnStateReceiver = null;

  @Override
  public void onCreate() {
    Log.e(TAG, "onCreate");
  }

  /*
   *  pass extras via startService
   *  extras.putParcelable("receiver", vpnStateReceiver)
   *  extras.putBoolean("connectivity"
   *  Connectivity is used to known whether need to connect or disconnect
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {

    Log.i(TAG, "onStartCommand");
    int retval;

    Bundle extras = null;
    if (intent != null) {
      extras = intent.getExtras();
    }

    // keep the receiver passed in the intent, if any
    if ((intent != null) && intent.getParcelableExtra("receiver") != null) {
      // Only replaced when the intent carries a receiver; an intent without one leaves the
      // previous receiver in place.
      vpnStateReceiver = intent.getParcelableExtra("receiver");
    }

    //If this service was started by calling startService with an intent holding some extras.
    if (intent != null && extras != null && extras.containsKey("connectivity")) {

      Log.i(TAG, "onStartCommand extrasBundle connectivity " + extras.getBoolean("connectivity"));
      // Connect only when both the subclass and the sender want it, and the service stays sticky;
      // otherwise any non-Disconnected VPN is torn down and the system won't restart the service
      // after killing it.
      if (shouldBeConnected() && extras.getBoolean("connectivity")) {
        if (getState() != Connected) {
          ActVpnService.startVPN(getAppContext(), getVpnServiceClass()); // else no need to startVPN as it is connected
        }
        retval = START_STICKY;
      } else {
        if (getState() != ActVpnService.Disconnected) {
          stopVPN();
        }
        retval = START_NOT_STICKY;
      }
    } else {
      // Both calls are native; if the library isn't linked they throw UnsatisfiedLinkError, an
      // Error rather than an Exception, which is why Error is caught and no connect is tried.
      try {
        setSockProtectCallback();
        setTunInterfaceCallbacks();
      } catch (Error e) {
        Log.e(TAG, "*************************************************Couldn;t start vpn service maybe actclient library not loaded???????????????" + e.getMessage());
        return START_STICKY_COMPATIBILITY;
      }
      // doConnect always returns true after vpnConnect, so this branch depends only on
      // shouldBeConnected. Connecting is set here; Connected or Failed comes later from
      // prepare_and_start_vpn_callback. When the VPN isn't wanted, stop_vpn_callback resets state
      // and closes any interface.
      if (shouldBeConnected() && doConnect()) {
        state = ActVpnService.Connecting;
        if (vpnStateReceiver != null) {
          try {
            Class.forName("android.os.ResultReceiver");
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          }
          Bundle bundle = new Bundle();
          bundle.putString("state", "VPN Service Starting");
          vpnStateReceiver.send(state, bundle);
        }
        Log.e(TAG, "Connect In Process");
      } else {
        stop_vpn_callback();
      }
      retval = START_STICKY;
    }
    return retval;
  }

  /**
   * Running means a tun descriptor is held, which is separate from state; e.g. during Connecting
   * no interface exists yet, so this returns false.
   */
  public static boolean isRunning() {
    return ActVpnService.mInterface != null;
  }

  public static void setVpnServiceResultReceiver(ResultReceiver rr) {
    vpnStateReceiver = rr;
  }

  /**
   * Get the state of this VPN
   */
  public static int getState() {
    return state;
  }

  /**
   * Returns the system consent intent when the user hasn't yet approved this app as a VPN; the
   * caller must launch it and start again after approval. Otherwise it starts the service and
   * returns null, and null is also returned with nothing started on old versions or a null
   * context.
   */
  @SuppressLint("NewApi")
  public static Intent startVPN(Context appContext, Class<?> serviceClass) {
    Log.i(TAG, "startVPN");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (appContext != null) {
        Intent intent = ActVpnService.prepare(appContext);
        if (intent != null) {
          return intent;
        }
        intent = new Intent(appContext, serviceClass);
        appContext.startService(intent);
      }
    }
    return null;
  }

  /**
   * Static teardown usable without an instance: reports Disconnected, closes the tun descriptor,
   * then calls vpnDisconnect. Unlike stop_vpn_callback it also tells the native engine to
   * disconnect.
   */
  public static void stopVPN() {
    Log.i(TAG, "stopVPN resultReceiver " + vpnStateReceiver);
    state = ActVpnService.Disconnected;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (vpnStateReceiver != null) {
        Bundle bundle = new Bundle();
        bundle.putString("state", "VPN Service Stopping");
        vpnStateReceiver.send(state, bundle);
      }
      try {
        if (mInterface != null) mInterface.close();
      } catch (Exception e) {
        Log.e(TAG, "mInterface already closed " + e.getMessage());
      }
      mInterface = null;
      vpnDisconnect();
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onRevoke() {
    Log.e(TAG, "onRevoke");
    stopVPN();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      super.onRevoke();
    }

  }

  /**
   * Returns the intent for the VPN permission dialog, or null if none is needed or preparing failed.
   */
  @SuppressLint("NewApi")
  public static Intent prepare(Context context) {
    Log.d(TAG, "prepare, context:"+context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // VpnService.prepare returns null when the app is already approved; an exception here also
      // gives null, which startVPN treats as approval and goes on to start the service.
      try {
        return VpnService.prepare(context);
      } catch (Exception ex) {
        Log.e(TAG, "Exception while preparing VPN service:"+ex.getMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onDestroy() {
    Log.e(TAG, "onDestroy");
    // stop_vpn_callback doesn't call vpnDisconnect; it resets state, notifies and closes the
    // interface. The receiver is cleared last so the "Stopped" report still reaches it.
    stop_vpn_callback();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      super.onRevoke();
      super.onDestroy();
    }
    mInterface = null;
    vpnStateReceiver = null;
  }

  /**
   * Returns true without checking vpnConnect's outcome; success or failure arrives later through
   * prepare_and_start_vpn_callback.
   */
  private boolean doConnect() {
    Log.i(TAG, "doConnect ");
    Log.i(TAG, "calling vpnConnect ");
    vpnConnect();
    return true;
  }

  private static int convertMaskToPrefixLength(String mask) {
    String octets[] = mask.split("\\.");
    int maskBits = 0;
    for (int i = 0, shift = 8 * 3; i < octets.length; i++, shift -= 8) {
      int v = Integer.parseInt(octets[i]);
      maskBits |= v << shift;
    }
    return 32 - Integer.numberOfTrailingZeros(maskBits);
  }

  private static final String DEFAULT_ACCEL_NAME = "accel.closest.d.dft-cdn42.net";

  /**
   * Checked on every start; false makes both start paths tear the VPN down instead of connecting.
   */
  public abstract boolean shouldBeConnected();

  public abstract Context getAppContext();

  /**
   * Used with getAppContext when a connectivity start must run startVPN again from inside the
   * service.
   */
  public abstract Class<?> getVpnServiceClass();

  /**
   * Used as the session name the system shows for this VPN; subclasses may override it.
   */
  public String getAcceleratorName() {
    return DEFAULT_ACCEL_NAME;
  }

  /**
   * Called by the native engine with the tunnel settings; returns the tun file descriptor, or 0
   * when the interface could not be built.
   */
  @SuppressLint("NewApi")
  public int prepare_and_start_vpn_callback(String if_name, String addr, int vpn_mask_cidr_bits, String route, int route_mask_cidr_bits, String dns, int mtu) {
    Log.i(TAG, "prepare_and_start_vpn_callback: if_name=" + if_name + ", addr=" + addr + ", vpn_mask_cidr_bits " + vpn_mask_cidr_bits + " route " + route + " route_mask_cidr_bits " + route_mask_cidr_bits + " dns " + dns + " mtu " + mtu);
    int fd = 0;

    // A null route becomes the all-zero network, so with route_mask_cidr_bits 0 all IPv4 traffic
    // goes into the tunnel; an all-zero DNS is swapped for the public resolver that is also added
    // below as secondary, and an address mask of 0 becomes 32, a single host.
    if (route == null) {
      route = "0.0.0.0";
    }
    if (dns.equals("0.0.0.0")) {
      dns = "8.8.8.8";
    }

    if(vpn_mask_cidr_bits ==0){
      vpn_mask_cidr_bits = 32;
    }
    //Configure the VPN interface from the parameters.
    try {

      // establish returns null when the app isn't prepared; a builder exception is only logged,
      // and both cases end in the null check below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        Builder builder = new Builder();
        builder.setMtu(mtu);
        builder.addAddress(addr, vpn_mask_cidr_bits);
        builder.addRoute(route, route_mask_cidr_bits);
        builder.addDnsServer(dns);
        //secondary DNS as a backup
        builder.addDnsServer("8.8.8.8");
        mInterface = builder.setSession(getAcceleratorName()).setConfigureIntent(mConfigureIntent).establish();
      }
    } catch (Exception e) {
      Log.e(TAG, "mInterface Builder Failed " + e.getMessage());
    }


    // On failure Failed is reported and fd stays 0 for the native caller.
    if (mInterface == null) {
      Log.d(TAG, "prepare_and_start_vpn_callback builder failed to create interface");
      state = ActVpnService.Failed;
      if(vpnStateReceiver != null) {
        Bundle bundle = new Bundle();
        bundle.putString("state", "VPN Service Failed");
        vpnStateReceiver.send(state, bundle);
      } else {
        Log.d(TAG, "resultReceiver = null");
      }
    } else {
      Log.i(TAG, "New interface created: fd=" + mInterface.getFd());
      state = ActVpnService.Connected;
      if(vpnStateReceiver != null) {
        Bundle bundle = new Bundle();
        bundle.putString("state", "VPN Service Started");
        vpnStateReceiver.send(state, bundle);
      } else {
        Log.d(TAG, "resultReceiver = null");
      }
      // The descriptor is only read on HONEYCOMB_MR1 or later; otherwise 0 is returned although
      // state is already Connected.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        fd = mInterface.getFd();
      }
    }
    return fd;
  }

  /**
   * Static so it can be called without an instance; it reports Stopped and closes the interface
   * but leaves the native engine running. The outer catch keeps any exception from the receiver
   * send from reaching the caller.
   */
  public static void stop_vpn_callback() {
    Log.i(TAG, "stop_vpn_callback ");
    try {
      state = ActVpnService.Disconnected;
      if(vpnStateReceiver != null) {
        Bundle bundle = new Bundle();
        bundle.putString("state", "VPN Service Stopped");
        vpnStateReceiver.send(state, bundle);
      }
      try {
        if (mInterface != null) mInterface.close();
      } catch (Exception e) {
        Log.e(TAG, "mInterface already closed " + e.getMessage());
      }
      mInterface = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Excludes one of the engine's sockets from the tunnel so its traffic goes out over the real
   * network rather than back into the VPN; non-positive descriptors are only logged.
   */
  public void sock_protect_callback(int socket) {
    if (socket > 0) {
      // The engine makes its socket before the tun is up, so it is protected at once, ahead of the
      // tun's routes.
      if (protect(socket)) {
        Log.d(TAG, "socket protect success " + socket);
      } else {
        Log.e(TAG, "socket protect failed " + socket);
      }
    } else {
      Log.d(TAG, "socket protect bad socket " + socket);
    }
  }

  /**
   * Called before doConnect on each start without a "connectivity" extra.
   */
  public native void setSockProtectCallback();

  public native void setTunInterfaceCallbacks();

  public static native void setVpnPlane(String strDnsName, int bDefaultRoute);

  public static native void vpnConnect();

  public static native void vpnDisconnect();
}
