// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): listener for the state
// of an update install.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
