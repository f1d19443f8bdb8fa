// Stand-in for the legacy Google Analytics SDK (play-services-analytics is not served): trackers take the hits and
// send nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) { return new Tracker(trackingId); }
}
