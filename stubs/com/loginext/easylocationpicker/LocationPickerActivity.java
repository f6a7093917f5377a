// Stand-in for EasyLocationPicker v.1.1.1 (com.loginext.easylocationpicker, not served here): the
// picker screen. With no Google map here it offers one place: the device's last known location
// (GPS or network provider, when showCurrentLocation is set) or else the location the caller gave,
// with its address from the Geocoder when useGeoCoder is set. "OK" returns it; back returns
// nothing.
package com.loginext.easylocationpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

/**
 * onCreate picks the place once: the newer (by fix time) of the GPS and network last known fixes
 * when asked, else the caller's location extra. With neither, it finishes at once with
 * RESULT_CANCELED and an error extra. The result intent is built before the view, so the OK button
 * only sets it and finishes. A Geocoder IOException leaves the address empty.
 */
public class LocationPickerActivity extends Activity {
    static final String EXTRA_SHOW_CURRENT_LOCATION = "show_current_location";
    static final String EXTRA_USE_GEOCODER = "use_geocoder";
    static final String EXTRA_LOCATION = "location";
    static final String EXTRA_ADDRESS = "address";
    static final String EXTRA_LATITUDE = "latitude";
    static final String EXTRA_LONGITUDE = "longitude";
    static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Location location = null;
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CURRENT_LOCATION, false)) {
            location = lastKnownLocation();
        }
        if (location == null) {
            location = getIntent().getParcelableExtra(EXTRA_LOCATION);
        }
        if (location == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "Location not available"));
            finish();
            return;
        }
        String address = "";
        if (getIntent().getBooleanExtra(EXTRA_USE_GEOCODER, false)) {
            address = addressOf(location);
        }
        final Intent result = new Intent()
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_LATITUDE, location.getLatitude())
                .putExtra(EXTRA_LONGITUDE, location.getLongitude());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView placeText = new TextView(this);
        placeText.setText(location.getLatitude() + ", " + location.getLongitude() + "\n" + address);
        layout.addView(placeText);
        Button selectButton = new Button(this);
        selectButton.setText(android.R.string.ok);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, result);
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

    private String addressOf(Location location) {
        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // No geocoder answer: the place has no address text.
        }
        return "";
    }
}
