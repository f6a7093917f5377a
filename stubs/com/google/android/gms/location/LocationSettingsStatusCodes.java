// Stand-in for Google Play services location (play-services-location; Google Play services is missing
// on this device): the settings check's status codes, which are the common ones (RESOLUTION_REQUIRED,
// ...) of the kept play-services-basement.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public class LocationSettingsStatusCodes extends CommonStatusCodes {
}
