package com.weltadex.dashnet;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltadex.AndroidRun;
import com.weltadex.stubs.controller.ControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part for Dash Net under Robolectric. It starts the controller
 * stand-in, launches DashNetMainActivity as a tap on the launcher icon would, runs the services the
 * app starts and the main looper's queue, then prints what the screen shows.
 * Run it with: mvn -q test -Dtest=DashNetStart
 */
@RunWith(RobolectricTestRunner.class)
public class DashNetStart {

    @Test
    public void start() throws Exception {
        ControllerStandIn.start();
        DashNetMainActivity activity = Robolectric.buildActivity(DashNetMainActivity.class).setup().get();
        // Runs the looper for 3000 ms so the started services and queued tasks finish before the
        // screen is printed.
        AndroidRun.forMillis(3000);

        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        // The fragment is null when the container holds none, which prints as "none".
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(com.weltadex.dash.R.id.multiviewrelativelayout);
        System.out.println("fragment on screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        // Stops the controller so it does not outlive this run.
        ControllerStandIn.stop();
    }

    private static void print(View view, String indent) {
        // Only app resource ids are named: their top byte is 0x7f, for example 0x7f0a0012 >>> 24 =
        // 0x7f. Framework and generated ids give null.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        // A hidden view's subtree is skipped, and only a named root is listed.
        if (!view.isShown()) {
            if (name != null) {
                System.out.println(indent + name + " (hidden)");
            }
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint. Newlines become spaces so each view stays on one
            // line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(hint) " + text.getHint();
            System.out.println(indent + name + ": " + shown.replace('\n', ' '));
        } else if (name != null) {
            System.out.println(indent + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
