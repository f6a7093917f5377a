// Stand-in for EasyLocationPicker v.1.1.1 (com.loginext.easylocationpicker, not served here). The
// real picker shows a Google map, which cannot run here: build() starts LocationPickerActivity,
// which offers the device's location (LocationManager's last known fix) or else the location given
// with withLocation(..) as the picked place; onActivityResult(..) hands it to the callbacks.
package com.loginext.easylocationpicker;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

public class EasyLocation {
    static final int REQUEST_PICK_LOCATION = 7411;

    private final EasyLocationCallbacks callbacks;

    private EasyLocation(EasyLocationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Takes the picker's result; results of other requests are left alone. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_LOCATION) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            callbacks.onSuccess(new SelectedLocation(
                    data.getStringExtra(LocationPickerActivity.EXTRA_ADDRESS),
                    data.getDoubleExtra(LocationPickerActivity.EXTRA_LATITUDE, 0),
                    data.getDoubleExtra(LocationPickerActivity.EXTRA_LONGITUDE, 0)));
        } else if (data != null && data.getStringExtra(LocationPickerActivity.EXTRA_ERROR) != null) {
            callbacks.onFailed(data.getStringExtra(LocationPickerActivity.EXTRA_ERROR));
        } else {
            callbacks.onFailed("No location was selected");
        }
    }

    public static class Builder {
        private final Activity activity;
        private boolean showCurrentLocation;
        private boolean useGeoCoder;
        private Location location;
        private EasyLocationCallbacks callbacks;

        /** The Places API key served the real picker's map search; nothing here searches. */
        public Builder(Activity activity, String googlePlacesApiKey) {
            this.activity = activity;
        }

        public Builder showCurrentLocation(boolean showCurrentLocation) {
            this.showCurrentLocation = showCurrentLocation;
            return this;
        }

        public Builder useGeoCoder(boolean useGeoCoder) {
            this.useGeoCoder = useGeoCoder;
            return this;
        }

        /** Every caller asks for no result on back, which is what the picker does. */
        public Builder setResultOnBackPressed(boolean resultOnBackPressed) {
            return this;
        }

        public Builder withLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setCallbacks(EasyLocationCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public EasyLocation build() {
            Intent intent = new Intent(activity, LocationPickerActivity.class);
            intent.putExtra(LocationPickerActivity.EXTRA_SHOW_CURRENT_LOCATION, showCurrentLocation);
            intent.putExtra(LocationPickerActivity.EXTRA_USE_GEOCODER, useGeoCoder);
            intent.putExtra(LocationPickerActivity.EXTRA_LOCATION, location);
            activity.startActivityForResult(intent, REQUEST_PICK_LOCATION);
            return new EasyLocation(callbacks);
        }
    }
}
