package com.weltadex.dash.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.weltadex.AndroidRun;
import com.weltadex.dash.DashNetApplication;
import com.weltadex.dash.R;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    private DashNetMainActivity activity;

    /**
     * Waits up to 3000 ms for the proxy to run and a web view to take focus, so tests that read
     * viewInFocus find it set.
     */
    private void start() throws Exception {
        ControllerStandIn.start();
        activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        assertTrue(AndroidRun.until(() -> ShadowActAPI.isProxyRunning() && activity.viewInFocus != null, 3000));
    }

    /** A finger event, or with two points a two-finger one, on a web view's touch listener. */
    private static void touch(CustomWebView view, long at, int action, float... xy) {
        // Two floats make one pointer, so one pair gives a single-finger event and two pairs a
        // two-finger event with pointer ids 0 and 1; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The at offsets are added to the current uptime, so they order the events in time. Down
        // time and event time are equal, and the event bypasses view dispatch by going to the
        // listener directly.
        long t = SystemClock.uptimeMillis() + at;
        shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, t, action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Reads the resource id that the button's current drawable was created from, so tests can
     * check which icon a button shows.
     */
    private int drawable(int button) {
        return shadowOf(((ImageButton) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    // Job 3: plus adds, double tap zooms, windows toggles, two-finger swipe switches, swipes hide/show the bar, minus closes.
    @Test
    public void severalWebViews() throws Exception {
        start();
        // The dashboard is closed before viewInFocus is read, giving the view the later steps
        // treat as first.
        activity.findViewById(R.id.closeButtonDashboard).performClick();
        CustomWebView first = activity.viewInFocus;
        activity.findViewById(R.id.plusButton).performClick();
        CustomWebView second = activity.viewInFocus;
        assertEquals(2, activity.webViewsContainer.numWebViews());
        assertTrue(activity.getMultiView());

        // Two taps of 50 ms each, 100 ms apart, at the same point make a double tap on first. The
        // double tap leaves multi view with first alone visible and turns the plus button into
        // minus.
        touch(first, 0, MotionEvent.ACTION_DOWN, 50, 50);
        touch(first, 50, MotionEvent.ACTION_UP, 50, 50);
        touch(first, 150, MotionEvent.ACTION_DOWN, 50, 50);
        touch(first, 200, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(activity.getMultiView());
        assertSame(first, activity.viewInFocus);
        assertEquals(View.INVISIBLE, second.getVisibility());
        assertEquals(R.drawable.minus_button, drawable(R.id.plusButton));

        // Each windows click toggles multi view, and while it is on, the hidden second view is
        // shown again.
        activity.findViewById(R.id.windowsButton).performClick();
        assertTrue(activity.getMultiView());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(R.drawable.quad_button, drawable(R.id.windowsButton));
        activity.findViewById(R.id.windowsButton).performClick();
        assertFalse(activity.getMultiView());

        // A two-finger swipe: the second finger lands 20 ms after the first at (100,400). Both
        // fingers lift about 200 ms in at x 400, 300 px to the right. Pointer index 1 is shifted
        // into the action's index bits.
        touch(first, 0, MotionEvent.ACTION_DOWN, 100, 300);
        touch(first, 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 100, 400);
        touch(first, 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 300, 400, 400);
        touch(first, 220, MotionEvent.ACTION_UP, 400, 300);
        assertSame(second, activity.viewInFocus);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.INVISIBLE, first.getVisibility());

        // One finger moving 500 px up (y 600 to 100) hides the nav bar, and the reverse move shows
        // it again.
        touch(second, 0, MotionEvent.ACTION_DOWN, 200, 600);
        touch(second, 100, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(View.INVISIBLE, activity.navBar.getVisibility());
        touch(second, 0, MotionEvent.ACTION_DOWN, 200, 100);
        touch(second, 100, MotionEvent.ACTION_UP, 200, 600);
        assertEquals(View.VISIBLE, activity.navBar.getVisibility());

        // With one view zoomed, the plus button shows minus, so this click closes second and focus
        // returns to first.
        activity.findViewById(R.id.plusButton).performClick();
        assertEquals(1, activity.webViewsContainer.numWebViews());
        assertSame(first, activity.viewInFocus);
    }

    // The settings hide the on-screen zoom controls, which a web view shows by default.
    @Test
    public void settingsHideTheDisplayZoomControls() {
        CustomWebView view = new CustomWebView(RuntimeEnvironment.getApplication());
        // The value is set to true first, so the assertion shows that setWebSettings changed it.
        view.getSettings().setDisplayZoomControls(true);
        view.setWebSettings();
        assertFalse(view.getSettings().getDisplayZoomControls());
    }

    // A zoom-out with no zoom-in since the last one leaves the tiles as they are.
    @Test
    public void secondZoomOutLeavesTheTiles() throws Exception {
        start();
        activity.findViewById(R.id.closeButtonDashboard).performClick();
        activity.findViewById(R.id.plusButton).performClick();
        // After plus turned multi view on, two windows clicks leave it on. The zoom-out then
        // follows no zoom-in.
        activity.findViewById(R.id.windowsButton).performClick();
        activity.findViewById(R.id.windowsButton).performClick();
        assertTrue(activity.getMultiView());
        activity.webViewsContainer.zoom(false, activity.viewInFocus);
        assertEquals(View.VISIBLE, activity.webViewsContainer.webViewAtIndex(0).getVisibility());
        assertEquals(View.VISIBLE, activity.webViewsContainer.webViewAtIndex(1).getVisibility());
    }

    // Saved URLs are restored up to pref_initial_webviews_key; opening a URL saves them again.
    @Test
    public void savedUrlsRestoredUpToInitialWebViews() throws Exception {
        // Only 2 of the 3 saved URLs are to be restored; the preference value is stored as a
        // string.
        DashNetApplication.prefs().edit().putString("pref_initial_webviews_key", "2").commit();
        SharedPreferences last = RuntimeEnvironment.getApplication().getSharedPreferences("lastURLs", Context.MODE_PRIVATE);
        // The lastURLs preferences hold the count under lastURLs_size and each URL under
        // lastURLs_<index>.
        last.edit().putInt("lastURLs_size", 3).putString("lastURLs_0", "http://a.sample-vendor.example/")
                .putString("lastURLs_1", "http://b.sample-vendor.example/").putString("lastURLs_2", "http://c.sample-vendor.example/").commit();
        start();

        MultiViewRelativeLayout views = activity.webViewsContainer;
        assertEquals(2, views.numWebViews());
        assertEquals("http://a.sample-vendor.example/", shadowOf(views.webViewAtIndex(0)).getLastLoadedUrl());
        assertEquals("http://b.sample-vendor.example/", shadowOf(views.webViewAtIndex(1)).getLastLoadedUrl());

        activity.openURL("d.sample-vendor.example");
        assertEquals("http://a.sample-vendor.example/", last.getString("lastURLs_0", null));
        assertEquals("http://d.sample-vendor.example", last.getString("lastURLs_1", null));
    }
}
