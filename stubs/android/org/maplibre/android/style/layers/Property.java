/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.style.layers;

public final class Property {
    public static final String LINE_CAP_BUTT = "butt";
    public static final String LINE_JOIN_ROUND = "round";
    public static final String CIRCLE_PITCH_ALIGNMENT_MAP = "map";
    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
    public static final String ICON_PITCH_ALIGNMENT_MAP = "map";

    private Property() {}
}
