/*
 * Wraps runtime permission calls, which exist from API 23. On older versions, requesting does
 * nothing and no permission is reported as denied.
 */
package com.galmevik.duanzi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Returns null rather than an empty array when nothing is denied or the version is below API
     * 23, so callers must check for null, as PermissionRequester does.
     */
    public static String[] getDeniedPermissions(Context context, String[] items) {
        String[] deniedPermissions = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> deniedList = new ArrayList<>();

            for (String value : items){
                if (context.checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(value);
                }
            }

            if (deniedList.size() > 0) {
                deniedPermissions = deniedList.toArray(new String[deniedList.size()]);
                return deniedPermissions;
            }
        }

        return deniedPermissions;
    }

}
