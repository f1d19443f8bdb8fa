// Stand-in for the legacy Google Analytics Tracker (see GoogleAnalytics).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) { this.trackingId = trackingId; }

    public void setScreenName(String screenName) { this.screenName = screenName; }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) hit.put("&cd", screenName);
        hits.add(hit);
    }

    public List<Map<String, String>> getHits() { return hits; }
}
