// Stand-in for Google Play services location (play-services-location; Google Play services is missing
// on this device): the answer of a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
