/*
 * Drives RegisterActivity through its email field and buttons, then checks what reaches
 * ControllerStandIn at /api/register, what the app stores and whether ActAPI reports the device as
 * registered. Only the successful path starts DashProxyService, so its request can pass through
 * the engine. The other two tests leave the service unstarted: one sends nothing, and in the other
 * no answer comes back.
 */
package com.weltadex.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.weltadex.AndroidRun;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.stubs.controller.ControllerStandIn;
import com.weltadex.stubs.engine.ShadowActAPI;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private RegisterActivity activity;

    @Before
    public void start() {
        // Started in every test, including those that expect nothing to be sent, so that
        // received() can be queried afterwards.
        ControllerStandIn.start();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void register(String email) {
        ((EditText) activity.findViewById(R.id.register_email)).setText(email);
        activity.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void registersTheEmailWithTheControllerThroughTheEngine() throws Exception {
        Robolectric.buildService(DashProxyService.class).create();
        AndroidRun.until(ShadowActAPI::isProxyRunning, 3000);

        register("  user@example.com ");
        // The button is disabled while the request is in flight, so the email cannot be sent a
        // second time.
        assertFalse(activity.findViewById(R.id.register_button).isEnabled());
        // On success the activity closes itself.
        assertTrue(AndroidRun.until(activity::isFinishing, 3000));
        List<ControllerStandIn.Request> sent = ControllerStandIn.get().received("/api/register");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).body.contains("\"user_name\":\"user@example.com\""));
        assertEquals("user@example.com", DashNetApplication.getInstance().getUserRegistration());
        assertTrue(ActAPI.isRegistered());
    }

    @Test
    public void emptyEmailSendsNothingAndSkipCloses() throws Exception {
        // An email of only spaces counts as empty: the button stays enabled and no request is
        // made.
        register("   ");
        assertTrue(activity.findViewById(R.id.register_button).isEnabled());
        activity.findViewById(R.id.register_skip).performClick();
        assertTrue(activity.isFinishing());
        // A short wait, so that any request that had been started would already have reached
        // ControllerStandIn before the check that none did.
        AndroidRun.forMillis(200);
        assertTrue(ControllerStandIn.get().received("/api/register").isEmpty());
        assertFalse(ActAPI.isRegistered());
    }

    @Test
    public void noAnswerShowsFailedAndAllowsAnotherTry() throws Exception {
        // With the proxy service not started, no answer comes back. The button is enabled again, a
        // "Failed" toast is shown and the activity stays open for another try.
        register("user@example.com");
        assertTrue(AndroidRun.until(() -> activity.findViewById(R.id.register_button).isEnabled(), 3000));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(ActAPI.isRegistered());
    }
}
