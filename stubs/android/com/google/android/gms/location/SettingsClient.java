// Stand-in for Play services' SettingsClient (Google's services can't run here): checks with Android's LocationManager that the provider the requests need is on.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Passes when the needed provider (GPS for high accuracy, else network) is enabled. A disabled
     * one fails with a resolvable error that opens the location settings; a missing one cannot be
     * resolved.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean gps = false;
        for (LocationRequest r : request.requests) {
            gps |= r.needsGps();
        }
        String provider = gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.getAllProviders().contains(provider)) {
            return Tasks.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE));
        }
        if (!locationManager.isProviderEnabled(provider)) {
            return Tasks.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
