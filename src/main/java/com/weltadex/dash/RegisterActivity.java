/*
 * Shows an e-mail field with register and skip buttons. A register tap trims the field, ignores it
 * when empty, and sends one ControlTask registration. The answer is moved to the UI thread and
 * passed to registered. On success it stores the name and closes; on failure it shows a toast and
 * re-enables the button for another try.
 */
package com.weltadex.dash;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.weltadex.controlplane.ControlTask;
import com.weltadex.dash.actclient.ActAPI;

import org.json.JSONObject;

/**
 * Registers the user's e-mail with the controller. An "ok" answer makes it the engine's user name
 * (DashNetApplication.getUserRegistration) and marks the device registered; skip just closes.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        emailField = (EditText) findViewById(R.id.register_email);
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.register_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.register_button) {
            final String email = emailField.getText().toString().trim();
            if (email.length() == 0) {
                // An empty or whitespace-only field sends nothing and leaves the button enabled.
                return;
            }
            // Disabled while the request is out, so one tap sends one registration.
            findViewById(R.id.register_button).setEnabled(false);
            new ControlTask(new ControlTask.ControlListener() {
                @Override
                public void handle(final JSONObject response) {
                    // The timeout answer (null) comes from a timer thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            registered(email, response);
                        }
                    });
                }
            }).register(email);
        }
        else if (view.getId() == R.id.register_skip) {
            finish();
        }
    }

    private void registered(String email, JSONObject response) {
        // A null answer and any status other than "ok", ignoring case, both count as failure.
        if (response != null && response.optString("status").equalsIgnoreCase("ok")) {
            Log.d(TAG, "registered " + email);
            ActAPI.setUserName(email);
            ActAPI.setRegistered();
            finish();
        } else {
            Log.e(TAG, "register failed " + response);
            // The button comes back only on failure; on success the activity closes instead.
            Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            findViewById(R.id.register_button).setEnabled(true);
        }
    }
}
