// Stand-in for Google Analytics' Logger.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
