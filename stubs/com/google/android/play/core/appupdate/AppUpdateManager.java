// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): the client of the Play
// Store's in-app update service, which this device lacks. The store offers no update until a test
// plays the store's part: setUpdateAvailable(versionCode) offers one, setUpdateNotAvailable() takes
// it back (the state is static, like the one store of a device; reset it after a test),
// downloadCompletes() reports a flexible update as downloaded.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    /** The version the store offers; 0 while it offers none. */
    private static int availableVersionCode = 0;
    private static int installStatus = InstallStatus.UNKNOWN;
    private static final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int availability = availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return Task.forResult(new AppUpdateInfo(availability));
    }

    /**
     * Plays the store's update screen with the user accepting the update: an IMMEDIATE update is
     * installed, a FLEXIBLE one starts downloading. As from the store's screen, the flow's result
     * (RESULT_OK) comes to the activity's onActivityResult under requestCode; after an IMMEDIATE
     * update the store restarts the app from its launcher, and its next check finds no update.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, final int appUpdateType, final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        final Method onActivityResult;
        try {
            onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        } catch (NoSuchMethodException e) {
            throw new IntentSender.SendIntentException(e);
        }
        onActivityResult.setAccessible(true);
        if (appUpdateType == AppUpdateType.IMMEDIATE) {
            availableVersionCode = 0;
            installStatus = InstallStatus.INSTALLED;
        } else {
            setInstallStatus(InstallStatus.DOWNLOADING);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, null);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                if (appUpdateType == AppUpdateType.IMMEDIATE) {
                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(launch);
                }
            }
        });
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

    /** Test side: the store offers no update (the start state). */
    public static void setUpdateNotAvailable() {
        availableVersionCode = 0;
        installStatus = InstallStatus.UNKNOWN;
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
