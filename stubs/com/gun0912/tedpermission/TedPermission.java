// Stand-in for TedPermission 2.x (not served here): checks the permissions; when all are granted it
// reports so at once, otherwise TedPermissionActivity asks for the missing ones and reports the
// answer (granted, or denied with the denied permissions).
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];
        private CharSequence rationaleTitle;
        private CharSequence rationaleMessage;
        private CharSequence deniedTitle;
        private CharSequence deniedMessage;
        private CharSequence gotoSettingButtonText;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleTitle(CharSequence rationaleTitle) {
            this.rationaleTitle = rationaleTitle;
            return this;
        }

        public Builder setRationaleMessage(CharSequence rationaleMessage) {
            this.rationaleMessage = rationaleMessage;
            return this;
        }

        public Builder setDeniedTitle(CharSequence deniedTitle) {
            this.deniedTitle = deniedTitle;
            return this;
        }

        public Builder setDeniedMessage(CharSequence deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public Builder setGotoSettingButtonText(CharSequence gotoSettingButtonText) {
            this.gotoSettingButtonText = gotoSettingButtonText;
            return this;
        }

        /**
         * When the permission array is empty this stub calls onPermissionGranted() at once, and a
         * missing listener shows up only as a NullPointerException; TedPermission instead throws
         * IllegalArgumentException when no listener or no permissions were set.
         */
        public void check() {
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                listener.onPermissionGranted();
                return;
            }
            Intent intent = new Intent(context, TedPermissionActivity.class);
            intent.putExtra(TedPermissionActivity.EXTRA_LISTENER_ID, TedPermissionActivity.register(listener));
            intent.putStringArrayListExtra(TedPermissionActivity.EXTRA_PERMISSIONS, missing);
            intent.putExtra(TedPermissionActivity.EXTRA_RATIONALE_TITLE, rationaleTitle);
            intent.putExtra(TedPermissionActivity.EXTRA_RATIONALE_MESSAGE, rationaleMessage);
            intent.putExtra(TedPermissionActivity.EXTRA_DENIED_TITLE, deniedTitle);
            intent.putExtra(TedPermissionActivity.EXTRA_DENIED_MESSAGE, deniedMessage);
            intent.putExtra(TedPermissionActivity.EXTRA_SETTING_BUTTON_TEXT, gotoSettingButtonText);
            context.startActivity(intent);
        }
    }
}
