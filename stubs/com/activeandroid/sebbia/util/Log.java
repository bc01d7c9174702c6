// Stand-in for ActiveAndroid's (Sebbia's fork) Log: android.util.Log while ActiveAndroid logging is enabled.
package com.activeandroid.sebbia.util;

import com.activeandroid.sebbia.ActiveAndroid;

public final class Log {
    public static int d(String tag, String msg) {
        return ActiveAndroid.isLoggingEnabled() ? android.util.Log.d(tag, msg) : 0;
    }
}
