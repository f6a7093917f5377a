// Stand-in for Google Play services location (play-services-location; Google Play services is missing
// on this device): the location requests whose settings are to be checked. SettingsClient passes
// every request, so the requests are not kept.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
