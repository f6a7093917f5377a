// Stand-in for Play Core 1.x (com.google.android.play:core, not served here): hands out the
// AppUpdateManager stand-in.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
