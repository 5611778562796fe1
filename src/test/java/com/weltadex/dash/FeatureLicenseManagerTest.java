/*
 * Checks how FeatureLicenseManager turns a licence answer into a plan label, an expiry flag and
 * days left. The first two tests reach the licence through the running proxy and
 * ControllerStandIn, or pass handle a null answer, and expect the listener given to getInstance to
 * be called exactly once. The third writes ActLicense objects straight into the private license
 * field, so each licence state is tried without any network. JUnit makes a new instance for each
 * test, so the ready counter starts at zero every time.
 */
package com.weltadex.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.weltadex.AndroidRun;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FeatureLicenseManagerTest {
    private final AtomicInteger ready = new AtomicInteger();

    @Test
    public void refusedLicenceMeansNoPlanAndTellsTheListener() throws Exception {
        ControllerStandIn controller = ControllerStandIn.start();
        Robolectric.buildService(DashProxyService.class).create();
        // getLicense goes through the engine, so the test first waits up to 3 s for ShadowActAPI
        // to report the proxy running.
        assertTrue(AndroidRun.until(ShadowActAPI::isProxyRunning, 3000));
        FeatureLicenseManager manager = FeatureLicenseManager.getInstance(ready::incrementAndGet);
        // Before any answer has been handled there is no label at all: null, not "No plan".
        assertNull(manager.licenseLabel());

        manager.getLicense();
        // The answer is handled asynchronously, and the listener raising ready to 1 marks the end
        // of handling; 8 s are allowed for it.
        assertTrue(AndroidRun.until(() -> ready.get() == 1, 8000));
        assertEquals(1, controller.received("/api/license").size());
        // A refused request ends in the same state as no answer: "No plan", expired and zero days
        // left.
        assertEquals("No plan", manager.licenseLabel());
        assertTrue(manager.planExpired());
        assertEquals(0, manager.daysLeft());
    }

    @Test
    public void noAnswerIsNoPlanToo() {
        FeatureLicenseManager manager = FeatureLicenseManager.getInstance(ready::incrementAndGet);
        manager.handle(null);
        // Idling the main looper runs any work that handle queued there, before the listener count
        // is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ready.get());
        assertEquals("No plan", manager.licenseLabel());
    }

    /** Behind the licence check: the labels and expiry a granted licence would give. */
    @Test
    public void planFollowsTheLicenceStateExpiryAndBytes() throws Exception {
        FeatureLicenseManager manager = FeatureLicenseManager.getInstance();
        // The expiry is given in seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        // The expiry is three days and one hour ahead. The extra hour keeps the count at 3 despite
        // the time that passes before the check, which gives "Trial\n3 days left".
        grant(manager, ActLicense.LICENSE_STATE_TRIAL, now + 3 * 86400 + 3600, 0);
        assertFalse(manager.planExpired());
        assertEquals("Trial\n3 days left", manager.licenseLabel());
        // A subscription that expired a minute ago counts as no plan.
        grant(manager, ActLicense.LICENSE_STATE_SUBSCRIPTION, now - 60, 0);
        assertTrue(manager.planExpired());
        assertEquals("No plan", manager.licenseLabel());
        // Pay-as-you-go with no expiry shows the bytes left: 5,000,000 bytes is shown as "5.0 MB
        // left", so MB here is 10^6 bytes.
        grant(manager, ActLicense.LICENSE_STATE_PAYG, 0, 5_000_000);
        assertEquals("5.0 MB left", manager.licenseLabel());
        // Pay-as-you-go with a future expiry but zero bytes still counts as expired.
        grant(manager, ActLicense.LICENSE_STATE_PAYG, now + 86400, 0);
        assertTrue(manager.planExpired());
        grant(manager, ActLicense.LICENSE_STATE_SPONSOR, 0, 0);
        assertEquals("Sponsored", manager.licenseLabel());
        // A pending licence counts as expired even with both time and bytes left.
        grant(manager, ActLicense.LICENSE_STATE_PENDING, now + 86400, 1000);
        assertTrue(manager.planExpired());
    }

    /**
     * Sets the private license field by reflection, bypassing getLicense, so the next planExpired
     * or licenseLabel call reads exactly this state.
     */
    private static void grant(FeatureLicenseManager manager, int state, long expiry, long bytes) throws Exception {
        ActLicense license = new ActLicense();
        license.licenseState = state;
        license.expiryTimeStamp = expiry;
        license.bytesRemaining = bytes;
        Field field = FeatureLicenseManager.class.getDeclaredField("license");
        field.setAccessible(true);
        field.set(manager, license);
    }
}
