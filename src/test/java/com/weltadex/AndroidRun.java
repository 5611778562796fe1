package com.weltadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Does what Android would do between the app's calls under Robolectric: runs the services the app
 * asked to start and the main looper's queue, while background threads go on.
 */
public final class AndroidRun {
    private AndroidRun() {
    }

    /** Runs Android's part until the condition holds or the time is up; returns the condition. */
    public static boolean until(Callable<Boolean> condition, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            // Services started by this pass, or by the looper below, are picked up on the next
            // turn of the outer loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Startup flags 0, start id 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
            // Runs every main-looper task that is due now.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call() || System.currentTimeMillis() >= end) {
                // The condition is checked again, so a timeout still reports the final state.
                return condition.call();
            }
            // Gives background threads time to make progress between passes.
            Thread.sleep(20);
        }
    }

    /** Runs Android's part for the given time. */
    public static void forMillis(long millis) throws Exception {
        // The condition is never true, so this always runs the full time.
        until(() -> false, millis);
    }
}
