package com.weltadex.common;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * With this class, the application is able to send all the feedback activities to
 * Google Analytics
 */

public class GAManager {
	private static Tracker mTracker;

    /**
     * Only the first call creates the tracker; later calls are ignored.
     */
    public static void initialize(final Context context) {
    	if (mTracker == null) {
	    	// Get tracker.
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
	        // Queued hits are dispatched every 1800 seconds.
	        analytics.setLocalDispatchPeriod(1800);
			mTracker = analytics.newTracker("UA-XXXXXXXX-X"); // tracking ID
    	}
    }

    public static Tracker getTracker() {
        return mTracker;
    }
    
    //Reports a screen view
    public static void reportScreenView(final String screenName)
    {
    	// Hits reported before initialize are silently dropped.
    	if (mTracker != null)
    	{
    		mTracker.setScreenName(screenName + " Screen View AFV");
    		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
    }
    
    
    
    //OnTap Btn Method
    public static void reportBtnTap(final String btnName) {
    	if (mTracker != null) {   
    		// Button taps are sent as screen views with a distinguishing suffix, not as GA events.
    		mTracker.setScreenName(btnName + " Btn Tap AFV");
    		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
	}
    
    
  //Method to place when we want to report any particular details in between;
    public static void reportEvent(final String eventName)
    {
    	if (mTracker != null)
    	{
    		mTracker.setScreenName(eventName);
    		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
    }
  
}
