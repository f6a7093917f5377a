// Stand-in for TedPermission 2.x (not served here): the screen-less activity that asks for the
// missing permissions. It shows the rationale first, requests the permissions,
// shows the denied message with a button to the app's settings (when one was given) and reports
// the answer to the listener that TedPermission.Builder.check() registered.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TedPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String EXTRA_LISTENER_ID = "listener_id";
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE_TITLE = "rationale_title";
    static final String EXTRA_RATIONALE_MESSAGE = "rationale_message";
    static final String EXTRA_DENIED_TITLE = "denied_title";
    static final String EXTRA_DENIED_MESSAGE = "denied_message";
    static final String EXTRA_SETTING_BUTTON_TEXT = "setting_button_text";
    private static final int REQUEST_PERMISSIONS = 10;

    private static final Map<Integer, PermissionListener> listeners = new HashMap<>();
    private static int nextListenerId = 1;

    private PermissionListener listener;
    private ArrayList<String> permissions;

    static int register(PermissionListener listener) {
        int id = nextListenerId++;
        listeners.put(id, listener);
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        listener = listeners.get(intent.getIntExtra(EXTRA_LISTENER_ID, 0));
        permissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (savedInstanceState != null) {
            return;
        }
        // This stub shows the rationale dialog every time, even when no rationale message was set,
        // and requests only after OK is pressed; TedPermission skips the dialog and requests at
        // once when the rationale message is empty.
        new AlertDialog.Builder(this)
                .setTitle(intent.getCharSequenceExtra(EXTRA_RATIONALE_TITLE))
                .setMessage(intent.getCharSequenceExtra(EXTRA_RATIONALE_MESSAGE))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .show();
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        final ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < requested.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(requested[i]);
            }
        }
        if (requested.length == 0) {
            // An interrupted request gives no answer: nothing was granted.
            denied.addAll(permissions);
        }
        if (denied.isEmpty()) {
            finishWith(denied);
            return;
        }
        CharSequence deniedMessage = getIntent().getCharSequenceExtra(EXTRA_DENIED_MESSAGE);
        if (deniedMessage == null) {
            finishWith(denied);
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(getIntent().getCharSequenceExtra(EXTRA_DENIED_TITLE))
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finishWith(denied);
                    }
                });
        CharSequence settingText = getIntent().getCharSequenceExtra(EXTRA_SETTING_BUTTON_TEXT);
        if (settingText != null) {
            dialog.setPositiveButton(settingText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    finishWith(denied);
                }
            });
        }
        dialog.show();
    }

    private void finishWith(List<String> denied) {
        listeners.remove(getIntent().getIntExtra(EXTRA_LISTENER_ID, 0));
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
        finish();
    }
}
