// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): update availability
// values as in Play Core.
package com.google.android.play.core.install.model;

public @interface UpdateAvailability {
    int UPDATE_NOT_AVAILABLE = 1;
    int UPDATE_AVAILABLE = 2;
}
