/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.style.layers;

/** Properties are accepted and dropped: nothing is rendered. */
public abstract class Layer {
    private final String id;

    protected Layer(String id) { this.id = id; }

    public String getId() { return id; }

    public void setProperties(PropertyValue<?>... properties) {}
}
