package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.dash.R;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private static String text(DashNetMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Job 9: the dashboard's speed test opens the screen; start runs the direct leg, then the leg through the engine's proxy (:20002).
    // No test file server can be reached here, so both legs measure nothing and the dials show 0.
    @Test
    public void runsDirectThenThroughEngineProxy() throws Exception {
        ControllerStandIn.start();
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        assertTrue(AndroidRun.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout) instanceof PurchaseWebViewFragment
                && ShadowActAPI.isProxyRunning(), 5000));
        activity.onClick(activity.findViewById(R.id.speedTestLabel));
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout);
        assertTrue(screen instanceof SpeedTestFragment);
        ReflectionHelpers.setField(screen, "testTime", 1000L * 1000 * 1000);

        activity.findViewById(R.id.button_native_test_start).performClick();
        assertTrue(AndroidRun.until(() -> text(activity, R.id.native_rate_label).length() > 0, 5000));
        assertEquals("", text(activity, R.id.optimized_rate_label));
        assertTrue(AndroidRun.until(() -> text(activity, R.id.optimized_rate_label).length() > 0, 5000));
        assertEquals("0b/s", text(activity, R.id.native_rate_label));
        assertEquals("0b/s", text(activity, R.id.optimized_rate_label));
        assertEquals("0b", text(activity, R.id.optimized_bits_label));
        assertTrue(AndroidRun.until(() -> ShadowActAPI.getProxy().counts()[0] + ShadowActAPI.getProxy().counts()[2] > 0, 2000));
    }
}
