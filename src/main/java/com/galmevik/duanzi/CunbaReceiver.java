/*
 * Listens for package broadcasts and, for a first-time install, reports the new package's name and
 * its APK MD5 to ReportService as an ad-install event. Removals and replacements are only logged.
 */
package com.galmevik.duanzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;

public class CunbaReceiver extends BroadcastReceiver {
    private static final String logTag = CunbaReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getDataString();
        // The data string arrives as "package:com.example.app"; stripping the prefix leaves
        // "com.example.app". A null data string passes through as null.
        if(packageName != null && packageName.startsWith("package:")){
            packageName = packageName.substring("package:".length());
        }
        // An update sends ADDED with EXTRA_REPLACING set to true, so this check stops upgrades of
        // an existing app from being reported as installs.
        if(Intent.ACTION_PACKAGE_ADDED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){

            Logger.logInfo(logTag, "安装了:" +packageName + ",intent=" + intent.toString());
            ReportService.reportAdInstalled(context, packageName, AppUtils.getApkMd5(context, packageName));
        }
        if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
            Logger.logInfo(logTag, "卸载了:" +packageName + ",intent=" + intent.toString());
        }
        if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){
            Logger.logInfo(logTag, "替换了:" +packageName + ",intent=" + intent.toString());
        }
    }
}
