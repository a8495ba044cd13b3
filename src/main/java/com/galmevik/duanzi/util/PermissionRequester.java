/*
 * Checks the callback's permissions and requests only those not yet granted, using the callback's
 * request code. When none are missing it calls onPermissionsGranted right away. The outcome of a
 * request arrives through the activity's permission result, not here.
 */
package com.galmevik.duanzi.util;

import android.app.Activity;

import com.galmevik.duanzi.callback.PermissionCallback;

public class PermissionRequester {

    private Activity activity;
    private PermissionCallback permissionCallback;

    public PermissionRequester(Activity activity, PermissionCallback permissionCallback){
        this.activity = activity;
        this.permissionCallback = permissionCallback;
    }

    public void requestPermissions() {
        String[] deniedPermissions = PermissionUtils.getDeniedPermissions(activity, permissionCallback.getPermissions());

        if (deniedPermissions != null && deniedPermissions.length > 0) {
            PermissionUtils.requestPermissions(activity, deniedPermissions, permissionCallback.getPermissionRequestCode());
        } else {
            permissionCallback.onPermissionsGranted();
        }
    }
}
