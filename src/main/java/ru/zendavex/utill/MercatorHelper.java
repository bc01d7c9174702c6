/*
 * Converts between longitude/latitude and Web Mercator coordinates on a 256-unit world square,
 * plus pixel coordinates scaled by 2^zoom. The point functions are a forward/inverse pair, and the
 * pixel functions wrap them.
 */
package ru.zendavex.utill;

import android.graphics.PointF;

public class MercatorHelper {

    /**
     * Centre of the 256 square, so longitude 0, latitude 0 maps to (128, 128).
     */
    private static PointF pixelOrigin_ = new PointF(256.0f / 2.0f, 256.0f / 2.0f);
    private static float pixelsPerLonDegree_ = 256.0f / 360.0f;
    private static float pixelsPerLonRadian_ = 256.0f / (2.0f * (float) Math.PI);

    private final static float _RANGE = 256.0f;

    // math functions
    public static float bound(float value, float min, float max) {
        // If min exceeds max, the result is max.
        return Math.min(Math.max(value, min), max);
    }

    public static PointF fromLatLngToPoint(float lon, float lat) {
        PointF point = new PointF(0.0f, 0.0f);

        // Wrap longitude into the -180..180 range, around the centred origin
        while (lon > 180) {
            lon = lon - 360;
        }
        while (lon < -180) {
            lon = lon + 360;
        }

        // For example, longitude 90 gives 128 + 90 * 0.711 = 192.
        point.x = pixelOrigin_.x + lon * pixelsPerLonDegree_;

        // Clamping sin to ±0.9999 keeps the log finite near the poles. The negative factor makes
        // northern latitudes get smaller y.
        float siny = bound((float) Math.sin(degreesToRadians(lat)), -0.9999f, 0.9999f);
        point.y = (float) (pixelOrigin_.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian_);

        return point;
    }

    // function from world point to WGS lat/lon
    public static PointF fromPointToLatLng(PointF point) {
        final float lon = (point.x - pixelOrigin_.x) / pixelsPerLonDegree_;
        final float latRadians = (point.y - pixelOrigin_.y) / -pixelsPerLonRadian_;
        // Inverse Mercator: 2 * atan(e^r) - π/2, where the constant is π/2 as a float.
        final float lat = radiansToDegrees((float) Math.atan((float) Math.exp(latRadians)) * 2.0f - 1.5707964f);

        // Returned as x = latitude, y = longitude, the reverse of fromLatLngToPoint's argument
        // order.
        return new PointF(lat, lon);
    }

    // function from pixel coordinate to WGS lat/lon
    public static PointF fromPixelToLatLng(int pixelX, int pixelY, float zoom) {
        // Divides by 2^zoom. For example, at zoom 1, pixel 256 becomes point 128, which is
        // longitude 0.
        final PointF point = new PointF(
                (float) (pixelX / Math.pow(2, zoom)),
                (float) (pixelY / Math.pow(2, zoom))
        );

        return fromPointToLatLng(point);
    }

    // function from WGS lat/lon to pixel coordinate
    public static PointF fromLatLngToPixel(float lon, float lat, float zoom) {
        final PointF point = fromLatLngToPoint(lon, lat);

        // Rounds to whole pixels. For example, at zoom 2, point 192 becomes 768.
        point.x = Math.round(point.x * Math.pow(2, zoom));
        point.y = Math.round(point.y * Math.pow(2, zoom));

        return point;
    }

    // conversion degree/radian
    public static float degreesToRadians(float deg) {
        // The factor is π/180 as a float.
        return deg * 0.017453292f;
    }

    public static float radiansToDegrees(float rad) {
        return rad / 0.017453292f;
    }
}
