package com.galmevik.duanzi.util;

import android.app.Activity;

import com.galmevik.duanzi.callback.SourceCallback;

public class PermissionRequester {

    private Activity activity;
    private SourceCallback permissionCallback;

    public PermissionRequester(Activity activity, SourceCallback permissionCallback){
        this.activity = activity;
        this.permissionCallback = permissionCallback;
    }

    public void requestPermissions() {
        String[] deniedPermissions = PermissionUtils.getDeniedPermissions(activity, permissionCallback.getItems());

        if (deniedPermissions != null && deniedPermissions.length > 0) {
            PermissionUtils.requestPermissions(activity, deniedPermissions, permissionCallback.getCount());
        } else {
            permissionCallback.reset();
        }
    }
}
