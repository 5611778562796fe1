/*
 * Stand-in for Google Analytics in Google Play services: nothing is sent; it makes Trackers that
 * keep their hits in memory, and keeps the dispatch period and the activities it was told about.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private int localDispatchPeriod;
    private int startedActivities = 0;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Only stored; no hit is ever dispatched, whatever the period.
     */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        startedActivities++;
        Log.d(TAG, "reportActivityStart " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        startedActivities--;
        Log.d(TAG, "reportActivityStop " + activity.getClass().getSimpleName());
    }

    /** Activities reported started and not yet stopped. */
    public int getStartedActivities() {
        return startedActivities;
    }
}
