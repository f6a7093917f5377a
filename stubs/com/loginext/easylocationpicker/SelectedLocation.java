// Stand-in for EasyLocationPicker v.1.1.1 (com.loginext.easylocationpicker, not served here): the
// picked place.
package com.loginext.easylocationpicker;

/**
 * Immutable holder of the picked address and coordinates, fixed at construction.
 */
public class SelectedLocation {
    private final String selectedAddress;
    private final double selectedLatitude;
    private final double selectedLongitude;

    public SelectedLocation(String selectedAddress, double selectedLatitude, double selectedLongitude) {
        this.selectedAddress = selectedAddress;
        this.selectedLatitude = selectedLatitude;
        this.selectedLongitude = selectedLongitude;
    }

    public String getSelectedAddress() {
        return selectedAddress;
    }

    public double getSelectedLatitude() {
        return selectedLatitude;
    }

    public double getSelectedLongitude() {
        return selectedLongitude;
    }
}
