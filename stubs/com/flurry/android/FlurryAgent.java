// Stand-in for Flurry Analytics' FlurryAgent (the served versions lack init(Context, String)). There is no
// analytics host here: events are logged to logcat while logging is on, and go nowhere else.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static boolean sLogEnabled;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEnabled) {
            Log.d("FlurryAgent", eventId + " " + parameters);
        }
    }
}
