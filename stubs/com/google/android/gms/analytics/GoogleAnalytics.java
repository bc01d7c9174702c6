// Stand-in for Google Analytics' GoogleAnalytics (the served play-services-analytics can't run next to basement 18).
// It keeps its settings in memory; no hit leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private int mDispatchPeriod;
    private boolean mDryRun;
    private int mLogLevel;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Logger getLogger() {
        return level -> mLogLevel = level;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
