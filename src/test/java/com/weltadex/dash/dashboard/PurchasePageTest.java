/*
 * Checks PurchaseWebViewFragment as shown in DashNetMainActivity. It covers the controller page
 * the fragment loads, how anchors and the back button move through its history, how engine events
 * and the page's "DashNet" JavaScript object reach the app, and how a refused licence redirects
 * browsing. start waits up to 5 s for the purchase fragment to fill multiviewrelativelayout before
 * any test touches its WebView.
 */
package com.weltadex.dash.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.weltadex.AndroidRun;
import com.weltadex.common.ads.AdActivity;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.IActEventHandler;
import com.weltadex.dash.web.MultiBrowserActivity;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchasePageTest {
    /**
     * The purchase page the fragment is expected to load from ControllerStandIn.
     */
    private static final String PAGE = "http://127.0.0.1:18080/purchase";
    private DashNetMainActivity activity;

    @Before
    public void start() throws Exception {
        ControllerStandIn.start();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        AndroidRun.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.multiviewrelativelayout) instanceof PurchaseWebViewFragment, 5000);
    }

    private WebView page() {
        return (WebView) activity.purchaseWebViewFragment.getView().findViewById(R.id.webview);
    }

    // Job 13: the controller's page, an anchor, back through the page then out, an engine event to the page.
    @Test
    public void showsControllerPageWithAnchorsBackAndEvents() throws Exception {
        assertEquals(PAGE, shadowOf(page()).getLastLoadedUrl());
        // Showing the fragment with an anchor reloads the same page with the anchor appended.
        activity.showPurchaseFragment("#purchase");
        assertEquals(PAGE + "#purchase", shadowOf(page()).getLastLoadedUrl());

        // A reward-info event reaches the page as an onDashboardEvent call guarded by an existence
        // check, so a page without that handler is left alone.
        ShadowActAPI.getActEventHandler().actEvent(IActEventHandler.ACT_EVENT_REWARD_INFO);
        AndroidRun.forMillis(50);
        assertEquals("if (window.onDashboardEvent) { window.onDashboardEvent(\"DISMISED_AD_VIEW\", \"\"); }",
                shadowOf(page()).getLastEvaluatedJavascript());

        // The test builds the history itself: first the #purchase page, then the #register page
        // that the anchor loads.
        shadowOf(page()).pushEntryToHistory(PAGE + "#purchase");
        activity.purchaseWebViewFragment.addAnchorTag("#register");
        shadowOf(page()).pushEntryToHistory(shadowOf(page()).getLastLoadedUrl());
        assertEquals(PAGE + "#register", page().getUrl());
        // The first back returns to the previous anchor within the page; with no earlier entry,
        // the second back closes the activity.
        activity.purchaseWebViewFragment.backBtnTap();
        assertEquals(PAGE + "#purchase", page().getUrl());
        assertTrue(!activity.isFinishing());
        activity.purchaseWebViewFragment.backBtnTap();
        assertTrue(activity.isFinishing());
    }

    // The page's calls through its "DashNet" object: commercial break reward, reward info, manual ad, UI mode.
    @Test
    public void pageCallsReachTheApp() throws Exception {
        PurchaseWebViewFragment.DashboardJSInterface js = (PurchaseWebViewFragment.DashboardJSInterface) shadowOf(page()).getJavascriptInterface("DashNet");
        // Recording a commercial-break reward reports success and grants 7200 seconds and a
        // 120-minute session. The remaining time must be at least 7140, which allows up to a
        // minute to pass.
        assertTrue(js.recordRewardForCommercialBreak());
        JSONObject info = new JSONObject(js.getRewardInfo());
        assertEquals(7200, info.getInt("reward_last_seconds"));
        assertEquals(120, info.getInt("reward_session_minutes"));
        assertTrue(info.getInt("reward_remaining_seconds") >= 7140);

        // With the last ad time set to 0, displayManualAd goes on to start AdActivity.
        ReflectionHelpers.setStaticField(MultiBrowserActivity.class, "utcLastAdShow", 0L);
        js.displayManualAd();
        AndroidRun.forMillis(50);
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Toggling the UI mode brings up a MultiBrowserActivity instance other than this activity.
        js.toggleUIMode();
        AndroidRun.forMillis(50);
        assertNotSame(activity, MultiBrowserActivity.getInstance());
    }

    // An expired plan (the licence stand-in refuses) sends other hosts to the purchase page's #resubscribe; localhost loads as asked.
    @Test
    public void refusedLicenceSendsBrowsingToResubscribe() throws Exception {
        WebView browser = activity.webViewsContainer.webViewAtIndex(0);
        // Because ControllerStandIn refuses the licence, the plan is expired and this host is sent
        // to the purchase page's #resubscribe anchor, while the localhost address below loads
        // unchanged.
        browser.loadUrl("http://www.example.com/");
        assertEquals(PAGE + "#resubscribe", shadowOf(browser).getLastLoadedUrl());
        browser.loadUrl("http://localhost:8008/api/stats");
        assertEquals("http://localhost:8008/api/stats", shadowOf(browser).getLastLoadedUrl());
    }
}
