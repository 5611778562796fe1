/*
 * Tests the VPN flow under Robolectric: connecting and disconnecting from the VPN screen through
 * the system consent request, reconnecting from ConnectivityReceiver on a network change or at
 * boot, and the engine's socket protection. The vpnSettings flag vpnShouldBeConnected records that
 * the VPN is wanted, and vpnConnected that it is up. In these tests the receiver starts nothing
 * unless the first flag is set. Started services are read from the application shadow's queue and
 * built by hand where they must run.
 */
package com.weltadex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.ConnectivityReceiver;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.engine.ShadowActVpnService;
import com.weltadex.stubs.tun.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app writes; the tests read and set its flags directly.
     */
    private final SharedPreferences vpnSettings = app.getSharedPreferences("vpnSettings", Context.MODE_PRIVATE);

    @Test
    public void vpnScreenConnectsThroughConsentAndDisconnects() throws Exception {
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // Lets the start-up run for 500 ms before the VPN screen is opened.
        AndroidRun.forMillis(500);
        activity.vpnButton.performClick();
        Button button = activity.findViewById(R.id.vpn_connect_button);
        TextView label = activity.findViewById(R.id.vpn_label);
        assertEquals("Disconnected", label.getText().toString());

        // The first click asks for consent, and a cancelled result must not start DashVpnService.
        button.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiBrowserActivity.VPN_PREPARED, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(vpnServiceStarted());

        button.performClick();
        consent = shadowOf(activity).getNextStartedActivityForResult();
        // A null prepare result means consent is already given, so the OK result goes on to start
        // the service.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = nextVpnStart();
        assertNotNull(start);
        // Robolectric only queues the start intent, so the service is built from it and its start
        // command is run by hand.
        Robolectric.buildService(DashVpnService.class, start).create().startCommand(0, 1);
        assertTrue(ShadowActVpnService.isConnected());
        assertEquals("10.8.0.2", ShadowVpnServiceBuilder.getLastEstablished().getAddress());
        assertEquals("Connected", label.getText().toString());
        assertEquals("Disconnect", button.getText().toString());
        assertEquals("VPN\n Connected", activity.vpnLabel.getText().toString());
        assertTrue(vpnSettings.getBoolean("vpnShouldBeConnected", false));
        assertTrue(vpnSettings.getBoolean("vpnConnected", false));

        // The disconnect click clears both preference flags and resets all three labels without
        // any further service start.
        button.performClick();
        assertFalse(ShadowActVpnService.isConnected());
        assertEquals("Disconnected", label.getText().toString());
        assertEquals("Connect", button.getText().toString());
        assertEquals("VPN\n Disconnected", activity.vpnLabel.getText().toString());
        assertFalse(vpnSettings.getBoolean("vpnShouldBeConnected", true));
        assertFalse(vpnSettings.getBoolean("vpnConnected", true));
    }

    /**
     * Drains started-service intents until one targets DashVpnService, dropping the others, so
     * each call consumes the queue. It returns null when no such intent is queued.
     */
    private Intent nextVpnStart() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(DashVpnService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    private boolean vpnServiceStarted() {
        return nextVpnStart() != null;
    }

    private void networkChange() {
        // Calls the receiver directly with a connectivity broadcast, as the system sends on a
        // network change.
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkChangesReconnectOnlyAWantedVpn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        networkChange();
        assertFalse(vpnServiceStarted());

        vpnSettings.edit().putBoolean("vpnShouldBeConnected", true).commit();
        networkChange();
        assertTrue(AndroidRun.until(ShadowActVpnService::isConnected, 3000));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the receiver takes the wanted VPN down and the service state
        // becomes Disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        networkChange();
        assertTrue(AndroidRun.until(() -> !ShadowActVpnService.isConnected(), 3000));
        assertEquals(DashVpnService.Disconnected, DashVpnService.getState());
    }

    @Test
    public void bootBringsAWantedVpnUpAndTheActivityClosesOnConnect() throws Exception {
        new ConnectivityReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(vpnServiceStarted());

        ShadowVpnService.setPrepareResult(null);
        vpnSettings.edit().putBoolean("vpnShouldBeConnected", true).commit();
        new ConnectivityReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the flag set, boot launches the main activity carrying the boot action. That
        // activity connects the VPN and then finishes itself.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, launch.getAction());
        assertEquals(DashNetMainActivity.class.getName(), launch.getComponent().getClassName());
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class, launch).setup().get();
        assertTrue(AndroidRun.until(() -> ShadowActVpnService.isConnected() && activity.isFinishing(), 3000));
        assertTrue(vpnSettings.getBoolean("vpnConnected", false));
    }

    @Test
    public void startVpnFindsTheResultHandlerOfTheBaseActivity() throws Exception {
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // startVpn returns true and asks the given activity for consent with ACT_VPN_PREPARED as
        // the request code.
        assertTrue(ActAPI.startVpn(app, activity, DashVpnService.class));
        assertEquals(ActAPI.ACT_VPN_PREPARED, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Records each socket passed to protect instead of calling VpnService.protect, and reports
     * success, so the test sees which sockets the engine asked to keep outside the tunnel.
     */
    public static class ProtectRecordingVpnService extends DashVpnService {
        final List<Integer> protectedSockets = new ArrayList<Integer>();

        @Override
        public boolean protect(int socket) {
            protectedSockets.add(socket);
            return true;
        }
    }

    @Test
    public void theEngineSocketMadeBeforeTheTunIsProtected() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        vpnSettings.edit().putBoolean("vpnShouldBeConnected", true).commit();
        ProtectRecordingVpnService service = Robolectric.buildService(ProtectRecordingVpnService.class).create().get();
        service.onStartCommand(new Intent(app, ProtectRecordingVpnService.class), 0, 1);
        // The engine's protect callback is called with socket 42 while the VPN is not yet
        // connected. The test then waits for the connection and checks that 42 reached protect.
        ShadowActVpnService.getProtectService().sock_protect_callback(42);
        assertFalse(ShadowActVpnService.isConnected());
        assertTrue(AndroidRun.until(ShadowActVpnService::isConnected, 3000));
        assertEquals(Arrays.asList(42), service.protectedSockets);
    }
}
