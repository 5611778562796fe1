/*
 * Checks DashProxyService's life cycle, how it reports network reachability to the engine, and how
 * ActProxyService builds the codec id. Network changes are played out as on a device. The test
 * sets ConnectivityManager's active network through Robolectric shadows and lets
 * ConnectivityReceiver react to the connectivity broadcast. It then hands the start intent that
 * the receiver issued to the service by hand, because Robolectric records started services rather
 * than running them.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.weltadex.AndroidRun;
import com.weltadex.dash.ConnectivityReceiver;
import com.weltadex.dash.DashProxyService;
import com.weltadex.stubs.engine.ShadowActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void proxyThreadRunsAndRestartsOnRequest() throws Exception {
        ServiceController<DashProxyService> service = Robolectric.buildService(DashProxyService.class).create();
        // Creating the service sets the engine's device id to the codec id built with the prefix
        // "ADN" from the ANDROID_ID that TestDashNetApplication stores.
        assertEquals("ADN-9774d56d-82e5-49c1-1111-11111111", ShadowActAPI.getDeviceId());
        assertTrue(DashProxyService.isDashProxyServiceStarted());
        assertTrue(AndroidRun.until(ShadowActAPI::isProxyRunning, 3000));
        // The thread is kept so the test can show that a restart reuses it and that destroy ends
        // it.
        Thread proxyThread = service.get().mConnectionHandler;

        // The restart is complete once mStart is false again and the proxy is running; the same
        // connection thread stays alive throughout.
        service.withIntent(new Intent(ActProxyService.ACTION_RESTART_SERVICE)).startCommand(0, 2);
        assertTrue(AndroidRun.until(() -> !service.get().mStart && ShadowActAPI.isProxyRunning(), 3000));
        assertTrue(proxyThread.isAlive());

        // Destroy stops the proxy, ends the thread and clears the started flag; join gives the
        // thread up to 3 s to finish.
        service.destroy();
        proxyThread.join(3000);
        assertFalse(proxyThread.isAlive());
        assertFalse(ShadowActAPI.isProxyRunning());
        assertFalse(DashProxyService.isDashProxyServiceStarted());
    }

    /**
     * Runs the receiver as the system would on a connectivity broadcast, checks that it asked to
     * start DashProxyService, and delivers that same intent to the service.
     */
    private void networkChange(ServiceController<DashProxyService> service) {
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(DashProxyService.class.getName(), sent.getComponent().getClassName());
        service.withIntent(sent).startCommand(0, 2);
    }

    @Test
    public void networkChangeUpdatesReachability() {
        ServiceController<DashProxyService> service = Robolectric.buildService(DashProxyService.class).create();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before any change, the default shadow network is reported as mobile (WWAN).
        assertEquals(ActAPI.WWAN_REACHABLE, ShadowActAPI.getReachability());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home \"A\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // A plain start command does not pick up the new network: reachability stays WWAN until
        // the receiver's intent arrives.
        service.withIntent(new Intent()).startCommand(0, 2);
        assertEquals(ActAPI.WWAN_REACHABLE, ShadowActAPI.getReachability());
        networkChange(service);
        assertEquals(ActAPI.WIFI_REACHABLE, ShadowActAPI.getReachability());
        // The SSID is passed on exactly as set, inner quotes included.
        assertEquals("Home \"A\"", ShadowActAPI.getSsName());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        networkChange(service);
        assertEquals(ActAPI.ETH_REACHABLE, ShadowActAPI.getReachability());
        // Leaving Wifi clears the SSID.
        assertNull(ShadowActAPI.getSsName());

        // For the same Bluetooth type, disconnected maps to NOT_REACHABLE and connected maps to
        // OTHER_REACHABLE, so the state decides as well as the type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.DISCONNECTED));
        networkChange(service);
        assertEquals(ActAPI.NOT_REACHABLE, ShadowActAPI.getReachability());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        networkChange(service);
        assertEquals(ActAPI.OTHER_REACHABLE, ShadowActAPI.getReachability());

        // No active network at all also maps to NOT_REACHABLE.
        shadowOf(cm).setActiveNetworkInfo(null);
        networkChange(service);
        assertEquals(ActAPI.NOT_REACHABLE, ShadowActAPI.getReachability());
        service.destroy();
    }

    @Test
    public void codecIdIsPaddedAndGrouped() {
        // With a prefix, the id is the prefix, then the first 8 characters, then, skipping the
        // ninth, groups of 4, 4, 4 and 8, all joined by dashes. In the second case '8' is dropped
        // and everything after the 29th character is cut; in the first case the short input is
        // padded with '1'.
        assertEquals("ADN-9774d56d-82e5-49c1-1111-11111111", ActProxyService.getCodecId("9774d56d682e549c", "ADN"));
        assertEquals("IDS-01234567-9abc-defg-hijk-lmnopqrs",
                ActProxyService.getCodecId("0123456789abcdefghijklmnopqrstuvwxyz0123", "IDS"));
        // With a null prefix there is no grouping: "ab" is simply padded with 34 '1's to 36
        // characters.
        assertEquals("ab1111111111111111111111111111111111", ActProxyService.getCodecId("ab", null));
        // A null id is not accepted and throws NullPointerException.
        assertThrows(NullPointerException.class, () -> ActProxyService.getCodecId(null, "ADN"));
    }
}
