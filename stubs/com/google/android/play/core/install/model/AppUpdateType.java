// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): update types, values as
// in Play Core.
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int IMMEDIATE = 1;
}
