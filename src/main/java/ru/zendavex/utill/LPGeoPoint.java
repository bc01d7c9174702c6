package ru.zendavex.utill;

import android.graphics.PointF;
import android.location.Location;

/**
 * A position in the server's map coordinates: Mercator pixels (MercatorHelper) at zoom 22.
 */
public class LPGeoPoint {

    private static final float ZOOM = 22f;

    private long x;
    private long y;

    /**
     * A null location (none known yet) leaves the point where it is.
     */
    public void setNewLocation(Location location) {

        if (location == null)
            return;

        PointF pixel = MercatorHelper.fromLatLngToPixel((float) location.getLongitude(), (float) location.getLatitude(), ZOOM);
        x = (long) pixel.x;
        y = (long) pixel.y;
    }

    public long getX() {

        return x;
    }

    public long getY() {

        return y;
    }
}
