/* Plain stand-in for Google Play services location (com.google.android.gms.location) so the app's code runs on a JVM host (Robolectric), without Play services: fixes come from android.location.LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Passes GPS_PROVIDER fixes from LocationManager to the callback, at the request's interval and on
 * the given looper. A callback registered again replaces its earlier request, as with the real client.
 */
public class FusedLocationProviderClient {
    /** Shared by all clients, so any client can remove a callback another registered. */
    private static final Map<LocationCallback, LocationListener> LISTENERS =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        LISTENERS.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /** Succeeds with LocationManager's last known GPS fix, which may be null. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
