package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.dashboard.PurchaseWebViewFragment;
import com.weltadex.dash.dashboard.SettingsPreferenceListFragment;
import com.weltadex.dash.dashboard.SpeedTestFragment;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.vpn.DashVpnFragment;
import com.weltadex.vpn.DashVpnService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class DashboardBarTest {
    private MultiBrowserActivity activity;

    private MultiBrowserActivity start(boolean registered) throws Exception {
        ControllerStandIn.start();
        if (registered) {
            ActAPI.setRegistered();
        }
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // The result of the wait is ignored, so a timeout only shows up as a later failed assert.
        AndroidRun.until(() -> "No plan".equals(text(R.id.balanceLabel)), 3000);
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int iconOf(int id) {
        // The drawable resource the button's icon was created from, which tells the VPN locked and
        // unlocked icons apart.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Fragment onScreen() {
        // The fragment currently shown in the main container below the bar.
        return activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout);
    }

    // Real text metrics, so the bar's room for the two-line VPN label and the dashboard screen below
    // it are measured as on a device.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barShowsBalanceAndVpnStateAndCloses() throws Exception {
        start(true);
        View bar = activity.findViewById(R.id.dashboardNavBar);
        assertTrue(bar.isShown());
        assertEquals("No plan", text(R.id.balanceLabel));
        assertEquals("VPN\n Disconnected", text(R.id.vpnLabel));
        assertEquals(R.drawable.module_vector_v1_unlocked_icon, iconOf(R.id.vpnButton));

        // With a null prepare result, VpnService.prepare reports that consent is already given, so
        // startVPN can go ahead.
        ShadowVpnService.setPrepareResult(null);
        DashVpnService.startVPN();
        // Waits for "Connected" without "Dis", since "Disconnected" also contains "Connected".
        AndroidRun.until(() -> text(R.id.vpnLabel).contains("Connected") && !text(R.id.vpnLabel).contains("Dis"), 3000);
        assertEquals("VPN\n Connected", text(R.id.vpnLabel));
        assertEquals(R.drawable.module_vector_v1_locked_icon, iconOf(R.id.vpnButton));
        TextView label = (TextView) activity.findViewById(R.id.vpnLabel);
        shadowOf(Looper.getMainLooper()).idle();
        // The label's height must fit its laid-out text, so the second line of the VPN label is
        // not cut off.
        assertTrue(label.getHeight() >= label.getLayout().getHeight());
        int[] barAt = new int[2];
        int[] screenAt = new int[2];
        bar.getLocationInWindow(barAt);
        onScreen().getView().getLocationInWindow(screenAt);
        // The top of the screen in the container must sit at or below the bottom of the bar, so
        // the bar does not cover it.
        assertTrue(screenAt[1] >= barAt[1] + bar.getHeight());

        activity.updateSpeedTestLabel("2.5X");
        assertEquals("2.5X", text(R.id.speedTestLabel));

        click(R.id.closeButtonDashboard);
        // Closing the bar hides it and shows the browser's nav bar, and speedyDButton swaps them
        // back.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertTrue(activity.navBar.isShown());
        click(R.id.speedyDButton);
        assertTrue(bar.isShown());
        assertEquals(View.INVISIBLE, activity.navBar.getVisibility());
    }

    @Test
    public void labelsAndButtonsOpenTheirScreensOnlyWhileTheBarShows() throws Exception {
        start(true);
        click(R.id.speedTestLabel);
        assertTrue(onScreen() instanceof SpeedTestFragment);
        click(R.id.vpnLabel);
        assertTrue(onScreen() instanceof DashVpnFragment);
        click(R.id.settingsButton);
        assertTrue(onScreen() instanceof SettingsPreferenceListFragment);
        click(R.id.balanceLabel);
        assertTrue(onScreen() instanceof PurchaseWebViewFragment);

        click(R.id.closeButtonDashboard);
        // After the bar is closed, clicking the speed test button leaves the purchase screen in
        // place and the nav bar on screen.
        click(R.id.speedTestButton);
        assertTrue(onScreen() instanceof PurchaseWebViewFragment);
        assertTrue(activity.navBar.isShown());
    }

    @Test
    public void unregisteredUserSeesOnlyTheBalance() throws Exception {
        start(false);
        assertTrue(activity.findViewById(R.id.balanceLabel).isShown());
        // Without registration, every control on the bar except the balance is INVISIBLE.
        for (int id : new int[] {R.id.closeButtonDashboard, R.id.speedTestButton, R.id.speedTestLabel,
                R.id.vpnButton, R.id.vpnLabel, R.id.settingsButton}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
