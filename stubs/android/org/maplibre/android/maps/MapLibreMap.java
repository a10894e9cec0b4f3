/* Plain stand-in for the MapLibre Android SDK (org.maplibre.android) so the app's code runs on a JVM host (Robolectric), without the real renderer. */
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;

/** Keeps camera state in memory; camera changes apply at once (animations take no time). */
public final class MapLibreMap {
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(null, 0, 0, 0, new double[4]);
    private Style style;

    MapLibreMap(MapView mapView) { this.mapView = mapView; }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void setCameraPosition(CameraPosition cameraPosition) { moveCamera(map -> cameraPosition); }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) return;
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        CameraPosition cur = cameraPosition;
        cameraPosition = new CameraPosition(
            next.target != null ? next.target : cur.target,
            next.zoom >= 0 ? next.zoom : cur.zoom,
            next.tilt >= 0 ? next.tilt : cur.tilt,
            next.bearing >= 0 ? next.bearing : cur.bearing,
            next.padding != null ? next.padding : cur.padding);
    }

    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListeners.add(listener);
    }

    void notifyMoveStarted(int reason) {
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStartedListeners)) l.onCameraMoveStarted(reason);
    }

    /** The style "loads" at once: the callback gets an empty Style that the app fills. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = new Style();
        if (callback != null) callback.onStyleLoaded(style);
    }

    public Style getStyle() { return style; }

    /** Measured size of the map; a view that was never laid out counts as a 1080x1920 screen. */
    public float getWidth() { return mapView.getWidth() > 0 ? mapView.getWidth() : 1080f; }

    public float getHeight() { return mapView.getHeight() > 0 ? mapView.getHeight() : 1920f; }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }
}
