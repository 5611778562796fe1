package com.weltadex.dash;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltadex.controlplane.ControlTask;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.extras.KBFormat;

import org.json.JSONObject;

/**
 * Asks for the licence and tells whether it gives a plan. A refused or failed answer is no plan;
 * until the first answer the engine's own licence is judged.
 */
public class FeatureLicenseManager implements ControlTask.ControlListener {
    private static final String TAG = "FeatureLicenseManager";
    private static FeatureLicenseManager instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReadyListener readyListener = null;
    /**
     * volatile: written on the main thread and read by the plan and label checks from any thread.
     */
    private volatile ActLicense license = null;

    public static synchronized FeatureLicenseManager getInstance() {
        if (instance == null) {
            instance = new FeatureLicenseManager();
        }
        return instance;
    }

    public static synchronized FeatureLicenseManager getInstance(ReadyListener listener) {
        // Only one listener is kept; each call replaces the one before, and the singleton holds it
        // until then.
        getInstance().readyListener = listener;
        return instance;
    }

    public void getLicense() {
        new ControlTask(this).getLicense();
    }

    /**
     * Only an "ok" answer takes the engine's licence; anything else, or no answer (null, also
     * given by ControlTask's timeout), leaves no plan.
     */
    @Override
    public void handle(final JSONObject response) {
        // Posted to the main looper, so the licence is stored and the listener told on the main
        // thread, whatever thread the answer came on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ActLicense answered = new ActLicense();
                if (response == null) {
                    Log.e(TAG, "getLicense failed, no answer");
                    answered.licenseState = ActLicense.LICENSE_STATE_ERROR;
                } else if (!"ok".equalsIgnoreCase(response.optString("status"))) {
                    Log.e(TAG, "getLicense refused " + response);
                    answered.licenseState = ActLicense.LICENSE_STATE_ERROR;
                } else {
                    ActAPI.getLicense(answered);
                }
                license = answered;
                Log.d(TAG, "license state " + answered + " expiry " + answered.getExpiryTimeStamp() + " bytes " + answered.getBytesRemaining());
                if (readyListener != null) {
                    readyListener.readyNotify();
                }
            }
        });
    }

    /**
     * Before the first answer, the engine's licence is read afresh on every call.
     */
    private ActLicense currentLicense() {
        ActLicense current = license;
        if (current == null) {
            current = new ActLicense();
            ActAPI.getLicense(current);
        }
        return current;
    }

    private static boolean timeLeft(ActLicense lic) {
        // The expiry is in seconds and the clock in milliseconds, hence the division. An expiry
        // equal to now counts as expired.
        return lic.getExpiryTimeStamp() > System.currentTimeMillis() / 1000L;
    }

    /**
     * Trial and subscriptions last until their expiry time (seconds since the epoch), pay as you
     * go while bytes remain, sponsored use always; every other state is no plan.
     */
    public boolean planExpired() {
        ActLicense lic = currentLicense();
        switch (lic.getLicenseState()) {
            case ActLicense.LICENSE_STATE_TRIAL:
            case ActLicense.LICENSE_STATE_SUBSCRIPTION:
            case ActLicense.LICENSE_STATE_RECURRING:
                return !timeLeft(lic);
            case ActLicense.LICENSE_STATE_PAYG:
                return lic.getBytesRemaining() <= 0;
            case ActLicense.LICENSE_STATE_SPONSOR:
                return false;
            default:
                return true;
        }
    }

    public int daysLeft() {
        long secondsLeft = currentLicense().getExpiryTimeStamp() - System.currentTimeMillis() / 1000L;
        // Whole days, rounded down: 129600 seconds, a day and a half, gives 1. Past expiry gives
        // 0.
        return secondsLeft > 0 ? (int) (secondsLeft / (60 * 60 * 24)) : 0;
    }

    public long balance() {
        return currentLicense().getBytesRemaining();
    }

    /**
     * Null until the first answer, so the label keeps what it shows.
     */
    public String licenseLabel() {
        ActLicense lic = license;
        if (lic == null) {
            return null;
        }
        if (planExpired()) {
            return "No plan";
        }
        switch (lic.getLicenseState()) {
            case ActLicense.LICENSE_STATE_TRIAL:
                return "Trial\n" + daysLeft() + " days left";
            case ActLicense.LICENSE_STATE_PAYG:
                // The balance is in bytes and is divided by 1000 before formatting: 2,500,000
                // bytes is passed as 2500.
                return new KBFormat().format(balance() / 1000) + " left";
            case ActLicense.LICENSE_STATE_SPONSOR:
                return "Sponsored";
            default:
                // Only subscription and recurring plans reach here; every other state was caught
                // as no plan above.
                return daysLeft() + " days left";
        }
    }
}
