// Stand-in for Play services' FusedLocationProviderClient (Google's services can't run here): hands location requests on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens to the enabled network provider, and to GPS for high accuracy, at the request's
     * interval. Fixes closer together than the fastest interval are dropped. The best last known
     * fix of those providers, if any, is delivered first.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final long fastest = request.getFastestInterval();
        LocationListener listener = new LocationListener() {
            private long lastDelivered = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                long now = System.currentTimeMillis();
                if (lastDelivered != Long.MIN_VALUE && now - lastDelivered < fastest) {
                    return;
                }
                lastDelivered = now;
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        Location best = null;
        // Only the GPS and network providers of LocationManager are used, chosen by priority,
        // whereas Play services' fused provider blends its sources itself.
        for (String provider : request.needsGps()
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getProviders(true).contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        }
        if (best != null) {
            final Location first = best;
            final LocationListener delivering = listener;
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(callback) == delivering) {
                        delivering.onLocationChanged(first);
                    }
                }
            });
        }
        // The task is already complete on return, whereas Play services completes it once the
        // request is registered.
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
