/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/** Holds the sources, layers and images the app adds; the remote style itself is never loaded. */
public class Style {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new LinkedHashMap<>();

    Style() {}

    public List<Layer> getLayers() { return new ArrayList<>(layers.values()); }

    public Layer getLayer(String id) { return layers.get(id); }

    public void addLayer(Layer layer) { layers.put(layer.getId(), layer); }

    public Source getSource(String id) { return sources.get(id); }

    public void addSource(Source source) { sources.put(source.getId(), source); }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        public Builder fromUri(String uri) { return this; }
    }
}
