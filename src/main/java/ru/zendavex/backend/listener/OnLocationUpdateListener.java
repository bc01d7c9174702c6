package ru.zendavex.backend.listener;

import android.location.Location;

/**
 * Hears GeoLocationService: every new position, and location being switched on or off.
 */
public interface OnLocationUpdateListener {

    void onLocationUpdate(Location location);

    void onLocationStateChanged(boolean enabled);
}
