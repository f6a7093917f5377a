// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): the client of the Play
// Store's in-app update service, which this device lacks. The store offers no update until a test
// plays the store's part: setUpdateAvailable(versionCode) offers one, setUpdateNotAvailable() takes
// it back (the state is static, like the one store of a device; reset it after a test),
// setUnreachable() makes the store fail to answer, downloadCompletes() reports a flexible update
// as downloaded; the store's screen that an update flow opens is answered by the test as well
// (its activity result).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    /** The version the store offers; 0 while it offers none. */
    private static int availableVersionCode = 0;
    private static int installStatus = InstallStatus.UNKNOWN;
    private static boolean unreachable = false;
    private static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (unreachable) {
            return Task.forException(new IllegalStateException("Install Error(-9): The Play Store app is either not installed or not the official version"));
        }
        int availability = availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return Task.forResult(new AppUpdateInfo(availability));
    }

    /**
     * Opens the Play Store's screen for this app for a result under requestCode, as Play Core opens
     * the store's update screen. The store's part (on this device a test's) is to install the update
     * (setUpdateNotAvailable) and answer the activity's onActivityResult.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))
                .setPackage("com.android.vending"), requestCode);
        return true;
    }

    /** Installs a downloaded flexible update. */
    public Task<Void> completeUpdate() {
        if (installStatus != InstallStatus.DOWNLOADED) {
            return Task.forException(new IllegalStateException("Install Error(-7): The download/install is not present."));
        }
        availableVersionCode = 0;
        setInstallStatus(InstallStatus.INSTALLING);
        setInstallStatus(InstallStatus.INSTALLED);
        return Task.forResult(null);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /** Test side: the store offers an update to this version. */
    public static void setUpdateAvailable(int versionCode) {
        availableVersionCode = versionCode;
        installStatus = InstallStatus.UNKNOWN;
    }

    /** Test side: the store does not answer, as when it is missing or the device is offline. */
    public static void setUnreachable() {
        unreachable = true;
    }

    /** Test side: the store offers no update (the start state). */
    public static void setUpdateNotAvailable() {
        availableVersionCode = 0;
        installStatus = InstallStatus.UNKNOWN;
        unreachable = false;
        listeners.clear();
    }

    /** Test side: the store has downloaded the flexible update; registered listeners are told. */
    public static void downloadCompletes() {
        setInstallStatus(InstallStatus.DOWNLOADED);
    }

    private static void setInstallStatus(int status) {
        installStatus = status;
        InstallState state = new InstallState(status);
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }
}
