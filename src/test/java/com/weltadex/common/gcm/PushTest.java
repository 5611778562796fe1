/*
 * Tests the push path. GcmMessageHandler turns a message bundle into a notification, and
 * RegistrationIntentService obtains a token and sends it to the controller's register_apn_token
 * endpoint. pushed feeds one bundle to a fresh handler and returns what was posted under the
 * handler's fixed id. register runs the service synchronously and polls for the token in the
 * gcm_pref preferences, where it appears only after the controller has taken it.
 */
package com.weltadex.common.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weltadex.AndroidRun;
import com.weltadex.dashnet.DashNetMainActivity;
import com.weltadex.stubs.controller.ControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Notification pushed(Bundle data) {
        // Creates a new handler service for each call and delivers the bundle straight to
        // onMessageReceived.
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived("000000000000", data);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // null means nothing was posted under MESSAGE_NOTIFICATION_ID.
        return shadowOf(nm).getNotification(GcmMessageHandler.MESSAGE_NOTIFICATION_ID);
    }

    @Test
    public void messageNotificationOpensTheProductsActivity() {
        Bundle data = new Bundle();
        data.putString("message", "New regions are available");
        // The product code decides whether the message is shown; ADN is a code the handler
        // accepts.
        data.putString("product_code", "ADN");
        Notification n = pushed(data);
        assertEquals("Dash Net", shadowOf(n).getContentTitle());
        assertEquals("New regions are available", shadowOf(n).getContentText());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens the main activity.
        assertEquals(DashNetMainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void messageTitleAndUnknownProducts() {
        Bundle titled = new Bundle();
        titled.putString("message", "m");
        titled.putString("product_code", "ADN");
        // The title comes from the key spelled "tittle" and replaces the default title.
        titled.putString("tittle", "Offer");
        assertEquals("Offer", shadowOf(pushed(titled)).getContentTitle());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Bundle other = new Bundle();
        other.putString("message", "m");
        other.putString("product_code", "XYZ");
        // An unknown product code and an empty bundle both post nothing.
        assertNull(pushed(other));
        assertNull(pushed(new Bundle()));
    }

    private boolean register(long waitMillis) throws Exception {
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        // The token is stored only after the controller has received it, so its presence stands
        // for a completed registration.
        return AndroidRun.until(() -> app.getSharedPreferences("gcm_pref", Context.MODE_PRIVATE).contains("gcmToken"), waitMillis);
    }

    @Test
    public void newTokenIsRegisteredWithTheControllerOnce() throws Exception {
        ControllerStandIn controller = ControllerStandIn.start();
        assertTrue(register(3000));
        // Runs again with no wait, while the token is already stored.
        register(0);
        // Waits a full second for a second request and expects none, so a token already sent is
        // not sent again.
        assertFalse(AndroidRun.until(() -> controller.received("/api/devices/register_apn_token").size() > 1, 1000));
        String query = controller.received("/api/devices/register_apn_token").get(0).query;
        String token = app.getSharedPreferences("gcm_pref", Context.MODE_PRIVATE).getString("gcmToken", null);
        // The query carries the device uuid and the token that was stored.
        assertEquals("uuid=ADN-9774D56D-82E5-49C1-1111-11111111&token=" + token, query);
    }

    @Test
    public void tokenNotTakenIsSentAgain() throws Exception {
        // With no controller running, no token is stored within a second.
        assertFalse(register(1000));
        ControllerStandIn controller = ControllerStandIn.start();
        assertTrue(register(3000));
        // Once the controller is up, the next run sends the token, and exactly one request
        // arrives.
        assertEquals(1, controller.received("/api/devices/register_apn_token").size());
    }
}
