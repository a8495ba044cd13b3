/*
 * Opens the system package installer for an apk file, using an ACTION_VIEW intent with the apk
 * MIME type and falling back to the application context when no activity is given.
 */
package com.galmevik.duanzi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galmevik.duanzi.JokeApplication;

import java.io.File;

/**
 * 调起系统安装界面安装 apk
 */
public class ApkInstaller {

    /** activity 为空（应用在后台）时用 Application 的 context 启动 */
    public static void install(Activity activity, File apk) {
        Context context = activity != null ? activity : JokeApplication.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed because startActivity from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
