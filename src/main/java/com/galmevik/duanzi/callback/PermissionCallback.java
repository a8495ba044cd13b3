/*
 * Declares which permissions to request, the request code to use and the method to call once they
 * are granted.
 */
package com.galmevik.duanzi.callback;

public interface PermissionCallback {
    String[] getPermissions();
    int getPermissionRequestCode();
    void onPermissionsGranted();
}
