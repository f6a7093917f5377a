// Stand-in for PlacePicker 1.1.2 (com.sucho.placepicker, not served here): the picker screen. With
// no Google map here it offers one place: the device's last known location (GPS or network
// provider) or else the one given with setLatLong(..). "OK" returns it as AddressData under
// "ADDRESS_INTENT"; back returns nothing.
package com.sucho.placepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlacePickerActivity extends Activity {
    static final String EXTRA_LATITUDE = "latitude";
    static final String EXTRA_LONGITUDE = "longitude";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AddressData place;
        Location location = lastKnownLocation();
        if (location != null) {
            place = new AddressData(location.getLatitude(), location.getLongitude());
        } else {
            place = new AddressData(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0),
                    getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView placeText = new TextView(this);
        placeText.setText(place.getLatitude() + ", " + place.getLongitude());
        layout.addView(placeText);
        Button selectButton = new Button(this);
        selectButton.setText(android.R.string.ok);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(PlacePicker.ADDRESS_INTENT, place));
                finish();
            }
        });
        layout.addView(selectButton);
        setContentView(layout);
    }

    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // No location permission: the given location is used.
            }
        }
        return best;
    }
}
