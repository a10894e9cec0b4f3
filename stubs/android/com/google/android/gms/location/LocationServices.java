/* Plain stand-in for Google Play services location (com.google.android.gms.location) so the app's code runs on a JVM host (Robolectric), without Play services: fixes come from android.location.LocationManager. */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
