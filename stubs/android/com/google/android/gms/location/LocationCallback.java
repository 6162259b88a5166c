// Stand-in for Play services' LocationCallback (Google's services can't run here): receives the locations of FusedLocationProviderClient.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
