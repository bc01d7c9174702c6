// Stand-in for Crashlytics (not served by any registry): the crash-report kit; it reports nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
