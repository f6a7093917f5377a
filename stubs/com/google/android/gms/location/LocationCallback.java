// Stand-in for Google Play services location (play-services-location; Google Play services is missing
// on this device): receives the fixes of requestLocationUpdates.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
