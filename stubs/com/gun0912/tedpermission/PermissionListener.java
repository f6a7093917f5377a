// Stand-in for TedPermission 2.x (not served here): the answer to TedPermission.Builder.check().
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
