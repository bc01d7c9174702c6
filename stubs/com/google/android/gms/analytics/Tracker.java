// Stand-in for Google Analytics' Tracker: keeps its values and the last hit in memory; there is no analytics host.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mValues = new HashMap<>();
    private Map<String, String> mLastHit;

    Tracker(String trackingId) {
        mValues.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        mValues.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        mLastHit = new HashMap<>(mValues);
        mLastHit.putAll(params);
    }
}
