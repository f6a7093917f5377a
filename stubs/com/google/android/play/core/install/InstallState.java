// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): the state of an update
// install, as told to InstallStateUpdatedListener.
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
