// Stand-in for PlacePicker 1.1.2 (com.sucho.placepicker, not served here). The real picker shows a
// Google map, which cannot run here: the intent built here opens PlacePickerActivity, which offers
// the device's location (LocationManager's last known fix) or else the one given with
// setLatLong(..) as the picked place. The map settings are taken and not used, as no map is drawn.
package com.sucho.placepicker;

import android.app.Activity;
import android.content.Intent;

public class PlacePicker {
    public static final String ADDRESS_INTENT = "ADDRESS_INTENT";

    public static class IntentBuilder {
        private double latitude;
        private double longitude;

        public IntentBuilder setLatLong(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public IntentBuilder setMapRawResourceStyle(int mapRawResourceStyle) {
            return this;
        }

        public IntentBuilder setMapType(MapType mapType) {
            return this;
        }

        public IntentBuilder setPlaceSearchBar(boolean placeSearchBar, String googleApiKey) {
            return this;
        }

        public IntentBuilder setMapZoom(float mapZoom) {
            return this;
        }

        public IntentBuilder setAddressRequired(boolean addressRequired) {
            return this;
        }

        public Intent build(Activity activity) {
            Intent intent = new Intent(activity, PlacePickerActivity.class);
            intent.putExtra(PlacePickerActivity.EXTRA_LATITUDE, latitude);
            intent.putExtra(PlacePickerActivity.EXTRA_LONGITUDE, longitude);
            return intent;
        }
    }
}
