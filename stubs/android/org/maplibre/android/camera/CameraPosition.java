/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/** As in the real SDK, a value of -1 (or a null target/padding) means "keep the map's current one". */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    @Override public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom = -1, tilt = -1, bearing = -1;
        private double[] padding;

        public Builder() {}

        public Builder(CameraPosition previous) {
            if (previous != null) {
                target = previous.target;
                zoom = previous.zoom;
                tilt = previous.tilt;
                bearing = previous.bearing;
                padding = previous.padding;
            }
        }

        public Builder target(LatLng location) { target = location; return this; }

        public Builder zoom(double zoom) { this.zoom = zoom; return this; }

        public Builder tilt(double tilt) { this.tilt = Math.max(0, Math.min(60, tilt)); return this; }

        public Builder bearing(double bearing) { this.bearing = bearing; return this; }

        public Builder padding(double left, double top, double right, double bottom) {
            padding = new double[] {left, top, right, bottom};
            return this;
        }

        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing, padding); }
    }
}
