/*
 * Checks the browser's navigation controls and how the focused page's load events drive them. Back
 * and forward change the URL field, refresh sets flags in the engine, and the progress bar and the
 * clear and refresh buttons follow the load. Only the focused view's events update the bar. start
 * closes the dashboard so the nav bar is what the tests click.
 */
package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.weltadex.AndroidRun;
import com.weltadex.dash.R;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private DashNetMainActivity activity;
    private CustomWebView view;

    @Before
    public void start() throws Exception {
        ControllerStandIn.start();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // Waits for both the engine's proxy and the focused view, since refresh and loads go
        // through them.
        assertTrue(AndroidRun.until(() -> ShadowActAPI.isProxyRunning() && activity.viewInFocus != null, 3000));
        activity.findViewById(R.id.closeButtonDashboard).performClick();
        view = activity.viewInFocus;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // Job 4: back and forward show the history URL, refresh pauses the engine cache and reloads, clear empties the field.
    @Test
    public void backForwardRefreshClear() {
        ShadowWebView page = shadowOf(view);
        // Two history entries leave the page on the second, so back is possible first.
        page.pushEntryToHistory("http://a.sample-vendor.example/");
        page.pushEntryToHistory("http://b.sample-vendor.example/");

        activity.findViewById(R.id.leftButton).performClick();
        assertEquals("http://a.sample-vendor.example/", activity.urlField.getText().toString());
        assertEquals(1, page.getGoBackInvocations());
        activity.findViewById(R.id.rightButton).performClick();
        assertEquals("http://b.sample-vendor.example/", activity.urlField.getText().toString());
        assertEquals(1, page.getGoForwardInvocations());

        activity.findViewById(R.id.refresh).performClick();
        assertEquals(10, ShadowActAPI.getFlag("cacheHiatus"));
        assertEquals(1, ShadowActAPI.getFlag("clearPending"));
        assertEquals(1, page.getReloadInvocations());

        activity.findViewById(R.id.clear).performClick();
        assertEquals("", activity.urlField.getText().toString());
    }

    // The page's progress drives the bar and the clear/refresh buttons; pages of other views leave them alone.
    @Test
    public void progressBarFollowsFocusedPage() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.progressBar);

        client.onPageStarted(view, "http://a.sample-vendor.example/", null);
        // While the page loads, the bar shows its progress, the hint shows the URL being loaded,
        // and clear stands in place of refresh.
        chrome.onProgressChanged(view, 40);
        assertEquals(40, bar.getProgress());
        assertEquals("http://a.sample-vendor.example/", activity.urlField.getHint().toString());
        assertEquals(View.VISIBLE, visibility(R.id.clear));
        assertEquals(View.INVISIBLE, visibility(R.id.refresh));

        chrome.onProgressChanged(view, 100);
        // At 100 the bar goes back to 0 and refresh replaces clear.
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.refresh));
        assertEquals(View.INVISIBLE, visibility(R.id.clear));

        shadowOf(view).pushEntryToHistory("http://a.sample-vendor.example/");
        shadowOf(view).pushEntryToHistory("http://b.sample-vendor.example/");
        client.onPageFinished(view, "http://b.sample-vendor.example/");
        assertEquals(view.getUrl(), activity.urlField.getText().toString());
        // Back is fully opaque at 255, while forward is at 76 of 255, about 30 percent, since the
        // page is at the end of its history.
        assertEquals(255, ((ImageButton) activity.findViewById(R.id.leftButton)).getImageAlpha());
        assertEquals(76, ((ImageButton) activity.findViewById(R.id.rightButton)).getImageAlpha());

        // plusButton opens a new view, so the old view is no longer in focus.
        activity.findViewById(R.id.plusButton).performClick();
        chrome.onProgressChanged(view, 60);
        assertEquals(0, bar.getProgress());
        // The old view still records its own progress of 60, but the bar stays at 0.
        assertEquals(60, view.progress);
    }
}
