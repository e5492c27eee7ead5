/*
 * Keeps one analytics Tracker per TrackerName, all built for the same PROPERTY_ID. getTracker
 * creates a tracker on the first request for a name and returns the cached one after that. The
 * method is synchronized, so two first calls can't both create and store a tracker.
 */
package com.galrenex.udaasshayari;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {

    // The following line should be changed to include the correct property id.
    private final String PROPERTY_ID = "UA-XXXXXXXX-X";
    public static int GENERAL_TRACKER = 0;
    

    public enum TrackerName {
		APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
    }

    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    
    public synchronized Tracker getTracker(TrackerName trackerName) {
    	if (!mTrackers.containsKey(trackerName)) {

    		 GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
    	     Tracker t = analytics.newTracker(PROPERTY_ID);
    	     mTrackers.put(trackerName, t);

    	}
    	return mTrackers.get(trackerName);
    }
    
}
