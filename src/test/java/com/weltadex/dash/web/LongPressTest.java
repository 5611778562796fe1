/*
 * Checks what a long press or a tap on the focused web view shows: image options, a link
 * magnifier, or nothing. A local HTTP server on a free port serves a small PNG and records two
 * request headers per request, so the tests can see how the engine fetched an image. Each gesture
 * is simulated by setting Robolectric's hit-test result and then dispatching down and up touch
 * events, and results are read from the latest popup, the content resolver's inserts and the
 * clipboard.
 */
package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView.HitTestResult;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LongPressTest {
    private MultiBrowserActivity activity;
    private CustomWebView page;
    private HttpServer images;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private String imageUrl;

    @Before
    public void start() throws Exception {
        // A 4×3 PNG is encoded once, and every request is answered with it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, and imageUrl is built from the port actually
        // bound.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/cat.png", exchange -> {
            // An absent header joins in as "null", so "null null" means neither header was sent.
            requests.add(exchange.getRequestHeaders().getFirst("-X-Image-Optimization-Level") + " "
                    + exchange.getRequestHeaders().getFirst("X-ProxyURLCache"));
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/cat.png";

        ControllerStandIn.start();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // Waits for the proxy, since images are fetched through the engine.
        AndroidRun.until(() -> activity.viewInFocus != null && ShadowActAPI.isProxyRunning(), 3000);
        page = activity.viewInFocus;
    }

    @After
    public void stop() {
        // Stops at once so the port is released before the next test.
        images.stop(0);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Holding the press for one second of looper time between down and up makes it a long press;
     * the popup returned may be null.
     */
    private PopupWindow longPress(int type, String extra) {
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 50, 50);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(DashNetApplication.getInstance().getContentResolver()).getInsertStatements();
    }

    @Test
    public void longPressOnAnImageSavesItThroughTheEngine() throws Exception {
        PopupWindow options = longPress(HitTestResult.IMAGE_TYPE, imageUrl);
        assertTrue(options.isShowing());
        assertEquals(imageUrl, ((TextView) options.getContentView().findViewById(R.id.image_url)).getText().toString());

        options.getContentView().findViewById(R.id.image_save).performClick();
        // A MediaStore insert marks the end of the save, which happens off the UI thread.
        AndroidRun.until(() -> !inserts().isEmpty(), 3000);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts().get(0).getUri());
        // The image is saved under its URL as the display name.
        assertEquals(imageUrl, inserts().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A plain save sends neither the optimization header nor the cache header.
        assertEquals("null null", requests.get(0));
        assertFalse(options.isShowing());
    }

    @Test
    public void fullSizeAsksForTheUnoptimizedImageAndClipCopiesItsUrl() throws Exception {
        PopupWindow options = longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, imageUrl);
        options.getContentView().findViewById(R.id.image_view_full).performClick();
        // The same insert is awaited as the sign that the full-size fetch has finished.
        AndroidRun.until(() -> !inserts().isEmpty(), 3000);
        // Full size asks for optimization level 0 and sets the cache header to NoCheck.
        assertEquals("0 NoCheck", requests.get(0));

        options = longPress(HitTestResult.IMAGE_ANCHOR_TYPE, imageUrl + "?2");
        options.getContentView().findViewById(R.id.image_clip).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clip copies the URL exactly as pressed, including its query.
        assertEquals(imageUrl + "?2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(options.isShowing());
    }

    @Test
    public void longPressElsewhereShowsNothing() throws Exception {
        // A long press on a plain link opens no popup.
        assertNull(longPress(HitTestResult.SRC_ANCHOR_TYPE, "http://www.vendor.example/"));
    }

    @Test
    public void tapOnALinkShowsTheMagnifierWhoseButtonOpensIt() throws Exception {
        // Robolectric's WebView leaves its frame at 0x0; a device lays it out.
        ReflectionHelpers.setField(page, "mRight", 320);
        // With the frame set to 320 wide, the expected magnifier width of 160 is half of it.
        ReflectionHelpers.setField(page, "mBottom", 370);
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, "http://www.vendor.example/news"));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // Without the magnify_links preference, a tap on a link shows no popup.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        DashNetApplication.prefs().edit().putBoolean("magnify_links", true).commit();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        PopupWindow magnifier = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(magnifier.isShowing());
        assertEquals(160, magnifier.getWidth());
        assertEquals(80, magnifier.getHeight());
        magnifier.getContentView().findViewById(R.id.popup_image_button).performClick();
        // The magnifier's button loads the link in the page and closes the magnifier.
        assertEquals("http://www.vendor.example/news", shadowOf(page).getLastLoadedUrl());
        assertFalse(magnifier.isShowing());
    }
}
