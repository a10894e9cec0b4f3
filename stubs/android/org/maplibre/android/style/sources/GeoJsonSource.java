/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.style.sources;

/** Keeps the last GeoJSON text set, so a test can read what the app drew. */
public class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id) { super(id); }

    public void setGeoJson(String json) { geoJson = json; }

    /** The last JSON passed to setGeoJson, or null if none was set yet. */
    public String getGeoJson() { return geoJson; }
}
