// Stand-in for Google Play services' fused location provider: each listener is registered with
// Android's GPS provider at the request's interval, and gets every fix on the given looper.
package com.google.android.gms.location;

import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    /**
     * This stub returns nothing, while the real method returns a PendingResult of Status.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        registered.put(listener, forward);
        LocationServices.locationManager(client).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, request.getInterval(), 0, forward, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            LocationServices.locationManager(client).removeUpdates(forward);
        }
    }
}
