// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): install status values
// as in Play Core.
package com.google.android.play.core.install.model;

public @interface InstallStatus {
    int UNKNOWN = 0;
    int INSTALLING = 3;
    int INSTALLED = 4;
    int DOWNLOADED = 11;
}
