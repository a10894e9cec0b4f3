/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {}

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
