// Stand-in for Play services' LocationSettingsResponse (Google's services can't run here): the answer of a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
