/*
 * Checks what Enter in the URL and search fields loads in the focused web view, with the engine's
 * proxy running and no plan. It covers how a scheme is added, when the view is proxied and the
 * http.proxyHost and http.proxyPort system properties are set, and which addresses are sent to the
 * resubscribe page. The enter helper is how each test types into a field, and it returns the last
 * URL that was loaded.
 */
package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private DashNetMainActivity activity;

    @Before
    public void start() throws Exception {
        ControllerStandIn.start();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        assertTrue(AndroidRun.until(() -> ShadowActAPI.isProxyRunning() && activity.viewInFocus != null, 3000));
        activity.findViewById(R.id.closeButtonDashboard).performClick();
    }

    private String enter(int field, String text) {
        EditText edit = activity.findViewById(field);
        edit.setText(text);
        // Only the ACTION_DOWN event is sent, so the field must act on key down.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return shadowOf(activity.viewInFocus).getLastLoadedUrl();
    }

    // Job 2: Enter in the URL field loads the page through the proxy and keeps the URL; search goes to Google.
    @Test
    public void urlAndSearchFieldsOpenPages() throws Exception {
        assertEquals("http://news.sample-vendor.example/today", enter(R.id.urlField, "news.sample-vendor.example/today"));
        assertTrue(activity.viewInFocus.isProxied);
        // Typed URLs are saved as a serialized list in the "URLHistory" file under the data
        // directory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(DashNetApplication.dataDir() + "/URLHistory"))) {
            assertTrue(((List<?>) in.readObject()).contains("http://news.sample-vendor.example/today"));
        }

        // No plan: Google is not a vendor host, so the search is sent to #resubscribe.
        assertEquals(ActAPI.actGetControlPlane() + "/purchase#resubscribe", enter(R.id.searchField, "dash net"));
        // The hint shows the search URL, with the space encoded as %20, even though the page that
        // loaded is the resubscribe page.
        assertEquals("https://www.google.com/search?q=dash%20net", activity.urlField.getHint().toString());
    }

    // "http://" only without a scheme; proxy set or reset per URL; the expired plan's redirect.
    @Test
    public void schemeProxyAndExpiredPlanRules() throws Exception {
        CustomWebView view = activity.viewInFocus;
        // A URL that already has https is kept as typed.
        assertEquals("https://x.sample-vendor.example/", enter(R.id.urlField, "https://x.sample-vendor.example/"));

        assertEquals("http://localhost:8008/api/stats", enter(R.id.urlField, "http://localhost:8008/api/stats"));
        // A localhost address is not proxied, and the proxy system property is cleared.
        assertFalse(view.isProxied);
        assertNull(System.getProperty("http.proxyHost"));

        enter(R.id.urlField, "sample-vendor.example");
        assertTrue(view.isProxied);
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("20000", System.getProperty("http.proxyPort"));

        // The vendor name is only in the query here, so the host decides and the loopback URL
        // loads unproxied.
        assertEquals("http://127.0.0.1:18080/?from=vendor.example", enter(R.id.urlField, "http://127.0.0.1:18080/?from=vendor.example"));
        assertFalse(view.isProxied);
        assertNull(System.getProperty("http.proxyHost"));

        enter(R.id.urlField, "sample-vendor.example");
        // The direct preference turns the proxy off even for a vendor host.
        DashNetApplication.prefs().edit().putBoolean("pref_key_direct", true).commit();
        assertEquals("http://corp.sample-vendor.example/accelerator", enter(R.id.urlField, "corp.sample-vendor.example/accelerator"));
        assertFalse(view.isProxied);

        String resubscribe = ActAPI.actGetControlPlane() + "/purchase#resubscribe";
        // With no plan, a non-vendor host is sent to resubscribe.
        assertEquals(resubscribe, enter(R.id.urlField, "wsj.com"));
        // A bundled asset page is loaded as it is.
        assertEquals("file:///android_asset/help.html", enter(R.id.urlField, "file:///android_asset/help.html"));
        assertEquals(resubscribe, enter(R.id.urlField, "http://127.0.0.1:18080/news"));
    }
}
