/*
 * Cleanup for a Compose DisposableEffect that detaches a lifecycle observer and shuts down a
 * MapLibre MapView when the effect leaves composition.
 */
package tr.com.ixbetia.sofor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import org.maplibre.android.maps.MapView

class MapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so no later lifecycle event reaches the observer during teardown.
        lifecycle.removeObserver(observer)
        // onStop precedes onDestroy, following the MapView lifecycle order.
        mapView.onStop()
        mapView.onDestroy()
    }
}
