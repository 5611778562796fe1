/*
 * Obtains the GCM registration token for this install and reports it to the control plane when it
 * differs from the last token stored. onHandleIntent fetches the token using the sender id from
 * the gcm_defaultSenderId string resource and compares it with the value kept in the private
 * gcm_pref preferences. On a change it sends a GET carrying the device uuid and token to
 * register_apn_token through a Volley queue. The stored token is updated only after the controller
 * answers with status ok, so a failed or rejected request leaves the old value and a later run
 * tries again.
 */
package com.weltadex.common.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Preference key for the last token the controller accepted.
     */
    private static final String GCM_TOKEN = "gcmToken";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            int gcmSenderIdId = getResources().getIdentifier("gcm_defaultSenderId", "string", getApplicationContext().getPackageName());
            String gcmSenderId = getResources().getString(gcmSenderIdId);
            // getToken blocks on the network, which IntentService allows because onHandleIntent
            // runs on a worker thread; its IOException is caught at the end of the method.
            final String token = instanceID.getToken(gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token: " + token);

            final SharedPreferences prefs = getSharedPreferences("gcm_pref", MODE_PRIVATE);
            final String curToken = prefs.getString(GCM_TOKEN, null);
            // A null stored value, as on the first run, always counts as a change.
            if (curToken != null && curToken.equals(token)) {
                Log.d(TAG, "Token has not changed, nothing to update.");
            } else {
                Log.d(TAG, "Token changed, need to update controller. Current token:"+ curToken + ", New token:" + token);
                final RequestQueue queue = Volley.newRequestQueue(this);

                final int prodShortCodeResId = getResources().getIdentifier("product_short_code", "string", getApplicationContext().getPackageName());
                final String productCode = getResources().getString(prodShortCodeResId);
                // The device uuid is computed by ActProxyService.getCodecId from the ANDROID_ID
                // and the product code read just above.
                final String uuid = ActProxyService.getCodecId(Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID), productCode);
                // Only product "ADV" sends the uuid exactly as returned; every other product sends
                // it upper-cased.
                final String codecId = productCode.equals("ADV") ? uuid : uuid.toUpperCase();
                final String controller = ActAPI.actGetControlPlane();
                final String controlUrl = controller + "/api/devices/register_apn_token?uuid=" + codecId + "&token=" + token;

                // Ignore the proxy settings for the token registration
                System.clearProperty("http.proxyHost");
                // These are process-wide system properties, so they stay cleared for the rest of
                // the process and not only for this request.
                System.clearProperty("http.proxyPort");

                final StringRequest stringRequest = new StringRequest(Request.Method.GET, controlUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Each run creates its own queue, and the queue is stopped as soon
                                // as the single request answers, on both the success and the error
                                // path.
                                queue.stop();
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    // A body without "status" throws JSONException and is handled
                                    // below; the comparison ignores case, so "OK" also counts as
                                    // success.
                                    if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                                        // Saving only on success is what makes a later run retry;
                                        // commit writes synchronously.
                                        prefs.edit().putString(GCM_TOKEN, token).commit();
                                        Log.d(TAG, "Successfully registered the token with controller");
                                    } else {
                                        Log.e(TAG, "Failed to register the token with controller: " + jsonResponse.getString("reason"));
                                    }
                                } catch (JSONException jsEx) {
                                    Log.e(TAG, "Exception while parsing apn register response:" + jsEx.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.e(TAG, "Error while trying to register the token with controller: " + error.getMessage());
                    }
                });
                // The request finishes after onHandleIntent has returned; Volley's default queue
                // delivers both callbacks on the main thread.
                queue.add(stringRequest);
            }
        } catch (IOException e) {
            // When no token can be obtained, nothing is stored or sent, so the next run starts
            // over.
            e.printStackTrace();
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

}
