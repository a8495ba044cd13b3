/*
 * Finds and creates the app's directories: a root under the external app files directory (or
 * internal files when that is unavailable) with download and log subfolders, plus an images folder
 * under the external or internal cache. Each getter returns an absolute path, or null for a null
 * context; the result of mkdirs is not checked.
 */
package com.galmevik.duanzi.util;

import android.content.Context;

import java.io.File;

/**
 * 应用目录：外部存储的应用目录（不可用时用内部目录）下的各子目录，不存在时创建
 */
public class FileUtil {

    /** 应用根目录；context 为空时返回 null */
    public static String getStorageDir(Context context) {
        if (context == null) {
            return null;
        }
        // Returns null when external storage is not available, which triggers the internal
        // fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** 图片缓存目录 */
    public static String getCacheDirPath(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The result is <cache dir>/images.
        return makeDir(new File(dir, "images"));
    }

    /** apk 下载目录 */
    public static String getDownloadDir(Context context) {
        String root = getStorageDir(context);
        return root == null ? null : makeDir(new File(root, "download"));
    }

    /** 日志目录 */
    public static String getLogDirectory(Context context) {
        String root = getStorageDir(context);
        return root == null ? null : makeDir(new File(root, "log"));
    }

    private static String makeDir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
