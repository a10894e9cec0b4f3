/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    /** Centres on the bounds and picks the Web Mercator zoom that fits them into the padded viewport. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return map -> {
            double w = Math.max(1, map.getWidth() - paddingLeft - paddingRight);
            double h = Math.max(1, map.getHeight() - paddingTop - paddingBottom);
            double dx = Math.max(1e-9, (bounds.longitudeEast - bounds.longitudeWest) / 360.0);
            double dy = Math.max(1e-9, Math.abs(mercY(bounds.latitudeNorth) - mercY(bounds.latitudeSouth)));
            double zoom = Math.log(Math.min(w / (512 * dx), h / (512 * dy))) / Math.log(2);
            LatLng center = new LatLng((bounds.latitudeNorth + bounds.latitudeSouth) / 2,
                (bounds.longitudeEast + bounds.longitudeWest) / 2);
            return new CameraPosition(center, Math.max(0, Math.min(22, zoom)), 0, 0,
                new double[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
        };
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
