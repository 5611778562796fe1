package com.weltadex.dashnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.common.AppConfig;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.DashProxyService;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.dashboard.PurchaseWebViewFragment;
import com.weltadex.dash.web.MultiViewRelativeLayout;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void controller() {
        ControllerStandIn.start();
    }

    // Job 1: engine and AppConfig set up, proxy service running, default URL opened, dashboard page shown.
    @Test
    public void startOpensDefaultUrlAndDashboard() throws Exception {
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        TextView balance = activity.findViewById(R.id.balanceLabel);
        // Waits up to 3000 ms for three signs of a finished start: a running proxy, the balance
        // label reading No plan, and a PurchaseWebViewFragment in the web view container.
        assertTrue(AndroidRun.until(() -> ShadowActAPI.isProxyRunning() && "No plan".contentEquals(balance.getText()) && activity
                .getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout) instanceof PurchaseWebViewFragment, 3000));

        assertEquals(DashProxyService.getCodecId(), ShadowActAPI.getDeviceId());
        assertEquals(DashNetApplication.dataDir(), ShadowActAPI.getDataPath());
        assertTrue(AppConfig.isInited());
        assertTrue(DashProxyService.isDashProxyServiceStarted());
        MultiViewRelativeLayout views = activity.webViewsContainer;
        assertEquals(1, views.numWebViews());
        // loadingURL keeps the requested default, while the shadow's last loaded URL shows where
        // the page was sent, so both are checked.
        assertEquals(activity.getString(R.string.default_url), views.webViewAtIndex(0).loadingURL);
        // No plan (the licence is refused): the default page is sent to #resubscribe.
        assertEquals(ActAPI.actGetControlPlane() + "/purchase#resubscribe", shadowOf(views.webViewAtIndex(0)).getLastLoadedUrl());
        assertFalse(activity.getIntent().hasExtra("StartWithPurchase"));
    }

    // A launch with a link opens it in the browser instead of the saved or default URL.
    @Test
    public void startWithLinkOpensIt() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.sample-vendor.example/today"));
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class, view).setup().get();
        // The result of until is not asserted here; a timeout fails only through the assertions
        // that follow.
        AndroidRun.until(ShadowActAPI::isProxyRunning, 3000);

        assertEquals(1, activity.webViewsContainer.numWebViews());
        assertEquals("http://news.sample-vendor.example/today", shadowOf(activity.viewInFocus).getLastLoadedUrl());
    }
}
