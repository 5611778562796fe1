/*
 * Drives the usage check that runs on an alarm: UsageCheckAlarmReceiver starts UsageCheckService
 * with message extras, and the service compares ad age and bytes received against the controller's
 * limits. It posts a notice and, at the hard limit, disconnects the VPN. sponsoredVpn brings the
 * app to a connected, sponsored VPN with a chosen ad age. runCheck handles one check intent
 * synchronously. notice reads and then clears the limit notification, so each check's result is
 * seen on its own. The byte test installs RxBytes so the kernel count can be set before each step.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import com.weltadex.AndroidRun;
import com.weltadex.common.ads.AdManager;
import com.weltadex.common.ads.AdManagerTest;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.engine.ShadowActAPI;
import com.weltadex.stubs.engine.ShadowActVpnService;
import com.weltadex.vpn.DashVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class UsageLimitsTest {
    /**
     * Id under which the service posts its limit notices; notice() and the alarm test both look it
     * up by this id.
     */
    private static final int NOTICE_ID = 123456;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void runCheck(Intent check) {
        // Calls onHandleIntent directly on the created service, so the check has finished before
        // the test looks at notifications.
        Robolectric.buildService(UsageCheckService.class, check).create().get().onHandleIntent(check);
    }

    /** Past the sponsorship check: the browser has started with the controller's config, the engine sponsors, the VPN is up. */
    private void sponsoredVpn(long secondsSinceAd) throws Exception {
        MultiBrowserActivity activity = AdManagerTest.startApp(null);
        // The last ad view is stored in seconds as now minus secondsSinceAd. For example, 3 * 3600
        // puts it three hours back, and 0 makes it current.
        AdManagerTest.adPrefs().edit().putLong(AdManager.TS_LAST_AD_VIEW, System.currentTimeMillis() / 1000 - secondsSinceAd).commit();
        AdManager.init(activity);
        ShadowActAPI.setSponsored(true);
        // A null prepare result makes the VPN permission count as already granted, so startVPN
        // connects without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        DashVpnService.startVPN();
        // The engine connects asynchronously, so the test polls for up to 3000 ms.
        assertTrue(AndroidRun.until(ShadowActVpnService::isConnected, 3000));
    }

    private String notice() {
        Notification n = shadowOf(nm).getNotification(NOTICE_ID);
        // Clearing all notifications after each read means a later call returns null unless that
        // check posted a new notice.
        nm.cancelAll();
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    @Test
    public void alarmChecksTheVpnTimeoutAndItsNoticeOpensTheApp() throws Exception {
        // An ad three hours old is expected to pass the time limit, so this check must post the
        // hard notice and disconnect.
        sponsoredVpn(3 * 3600);
        DashNetApplication.getInstance().scheduleUsageCheck();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Replays the alarm set by scheduleUsageCheck by handing its saved intent to the receiver,
        // which then starts the check service.
        new UsageCheckAlarmReceiver().onReceive(app, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(UsageCheckService.class.getName(), check.getComponent().getClassName());
        runCheck(check);

        Notification n = shadowOf(nm).getNotification(NOTICE_ID);
        assertEquals("Dash Net", shadowOf(n).getContentTitle());
        // The notice text must equal the hardLimitMsg extra the receiver put on the started
        // intent.
        assertEquals(check.getStringExtra("hardLimitMsg"), shadowOf(n).getContentText());
        assertEquals(DashNetMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Disconnecting is asynchronous, so this waits up to 3000 ms for the VPN to go down.
        assertTrue(AndroidRun.until(() -> !ShadowActVpnService.isConnected(), 3000));
    }

    /** The kernel's count of the bytes this app received, as the test sets it. */
    @Implements(TrafficStats.class)
    public static class RxBytes extends ShadowTrafficStats {
        /**
         * Returned for every uid; each step of the byte test sets it before running a check.
         */
        static long rx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }
    }

    @Test
    @Config(shadows = RxBytes.class)
    public void byteLimitsNoticeOnceAndTheHardOneDisconnects() throws Exception {
        // With an ad age of zero the time limit cannot trigger, so only the byte counts decide.
        sponsoredVpn(0);
        Intent check = new Intent(app, UsageCheckService.class).putExtra("hardLimitMsg", "Hard").putExtra("softLimitMsg", "Soft");
        // A saved base of 1000 is above the kernel count of 10. The check posts no notice and
        // replaces the base with 10, as the asserts below show.
        AdManagerTest.adPrefs().edit().putLong(AdManager.LAST_AD_VIEW_BYTES, 1000).commit();
        RxBytes.rx = 10;
        runCheck(check);
        assertNull(notice());
        assertEquals(10, AdManagerTest.adPrefs().getLong(AdManager.LAST_AD_VIEW_BYTES, 0));

        // The stand-in controller's limits: soft 100000000, hard 500000000 bytes.
        RxBytes.rx = 100000010;
        // 100000010 minus the base of 10 is exactly 100000000 bytes received, which reaches the
        // soft limit.
        runCheck(check);
        assertEquals("Soft", notice());
        // The same count checked again gives no second soft notice, and the VPN stays connected.
        runCheck(check);
        assertNull(notice());
        assertTrue(ShadowActVpnService.isConnected());

        // 500000010 minus 10 is 500000000 bytes, the hard limit, so the hard message is posted and
        // the VPN is disconnected.
        RxBytes.rx = 500000010;
        runCheck(check);
        assertEquals("Hard", notice());
        assertTrue(AndroidRun.until(() -> !ShadowActVpnService.isConnected(), 3000));
    }

    @Test
    public void receiverFillsMissingExtras() {
        // An empty intent lacks every extra, so each value checked below is a default filled in by
        // the receiver.
        new UsageCheckAlarmReceiver().onReceive(app, new Intent());
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("Dash Net", check.getStringExtra("appName"));
        assertEquals("Saving Battery, open the app to reconnect VPN.", check.getStringExtra("hardLimitMsg"));
        assertEquals("Click here and install new apps to help us provide you free VPN service.", check.getStringExtra("softLimitMsg"));
        // A default of -1 makes a missing icon extra fail the comparison instead of matching a
        // zero id.
        assertEquals(R.drawable.ic_launcher, check.getIntExtra("appIconResId", -1));
    }
}
