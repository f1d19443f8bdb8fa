// Stand-in for the legacy Google Analytics Tracker (see GoogleAnalytics).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker(String trackingId) { }

    public void setScreenName(String screenName) { }

    public void send(Map<String, String> params) { }
}
