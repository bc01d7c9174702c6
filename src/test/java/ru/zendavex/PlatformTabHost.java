package ru.zendavex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow finds the tab widget only through an activity's window, so
 * getTabWidget() gives null while a fragment builds its view (a device gives the widget that
 * setup() found), and its TabSpec keeps the indicator to itself. These shadows (named in
 * robolectric.properties) let the platform's TabHost and TabSpec run instead.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
