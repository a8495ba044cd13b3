/*
 * Static helpers for formatting time, counts and file sizes, reading a bundled config asset,
 * building IDs, and querying the package manager, connectivity and display. The methods work
 * independently with two exceptions: formatWithSeparators passes its number as text to
 * insertThousandsSeparators, and getApkMd5 hashes the APK file through Md5Util.getFileMd5. The
 * only shared state is the cached screen size, which the first successful getScreenWidth call
 * fills. Failures in the asset, package and display lookups are caught and printed, and the method
 * then returns an empty string, false, 0 or what it gathered so far.
 */
package com.galmevik.duanzi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用通用工具类
 */
public class AppUtils {

    /**
     * Below 3600 seconds the result is MM:SS, e.g. 125 gives "02:05". From 3600 up to 359999 it is
     * HH:MM with the seconds dropped, e.g. 3725 gives "01:02". At 360000 or more neither branch
     * runs and the result is an empty string.
     */
    public static String formatTime(int sec) {
        StringBuffer time = new StringBuffer();
        if (sec >= 3600 && sec < 360000) {
            // 获取小时
            int hour = sec / 3600;
            if (hour >= 10) {
                time.append(hour);
            } else {
                time.append(0);
                time.append(hour);
            }

            time.append(":");

            // 获取分钟
            int min = (sec / 60) % 60;
            if (min >= 10) {
                time.append(min);
            } else {
                time.append(0);
                time.append(min);
            }
        } else if (sec < 3600) {
            // 获取分钟
            int min = sec / 60;
            if (min >= 10) {
                time.append(min);
            } else {
                time.append(0);
                time.append(min);
            }
            time.append(":");

            int second = sec % 60;
            if (second >= 10) {
                time.append(second);
            } else {
                time.append(0);
                time.append(second);
            }
        }

        return time.toString();
    }

    /**
     * Reads the asset named "config" line by line and joins the lines with their line breaks
     * removed. If the asset cannot be opened, config stays null and "" is returned. If reading
     * fails partway, the lines read so far are returned.
     */
    public static String readAssetConfig(Context context) {
        BufferedReader reader = null;
        StringBuffer config = null;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("config")));
            String tmpString;
            config = new StringBuffer();
            while ((tmpString = reader.readLine()) != null) {
                config.append(tmpString);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the reader again, so it is released even when readLine
            // throws before the close inside the try.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return config != null ? config.toString() : "";
    }

    /**
     * Builds "duanzi_", then a 17-digit local timestamp down to the millisecond, then the first 7
     * characters of a random UUID. The random tail tells apart IDs made within the same
     * millisecond.
     */
    public static String generateUniqueId() {
        return "duanzi_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(System.currentTimeMillis()) + UUID.randomUUID().toString().substring(0, 7);
    }

    /**
     * Real screen size in pixels, shared across calls; 0 means it has not been measured yet.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Once the width is non-zero it is returned from the cache, so the first successful
     * measurement fixes the value for the process and a later rotation does not change it. If
     * measuring throws, the error is printed, 0 is returned and the next call measures again.
     */
    public static int getScreenWidth(Activity activity) {
        if (screenWidth != 0) {
            return screenWidth;
        }
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;

            // API 17 and up reports the full physical size, including the areas used by system
            // bars, through getRealSize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point realSize = new Point();
                display.getRealSize(realSize);
                screenWidth = realSize.x;
                screenHeight = realSize.y;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } else {
                // Older versions fall back to the metrics size taken above.
                screenWidth = widthPixels;
                screenHeight = heightPixels;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return screenWidth;
    }

    public static String formatWithSeparators(int num) {
        String target = String.valueOf(num);
        return insertThousandsSeparators(target);
    }

    /**
     * Splits off any fraction at the first dot, reverses the integer part, cuts it into groups of
     * three joined by commas, then reverses it back. Trace "1234567.89": the reversed "7654321"
     * becomes "765,432,1", which reverses to "1,234,567", and ".89" is appended.
     */
    public static String insertThousandsSeparators(String target) {
        String formatNum = "";
        String[] intParts = target.split("\\.");
        StringBuilder reverseIntPart = new StringBuilder(intParts[0]);
        target = reverseIntPart.reverse().toString();

        for (int i = 0; i < target.length(); i++) {
            // The last group of 1 to 3 digits is appended without a comma. This is why "123456"
            // gives "123,456" and not ",123,456".
            if ((i * 3 + 3) >= target.length()) {
                formatNum = formatNum + target.substring(i * 3, target.length());
                break;
            }
            formatNum = formatNum + target.substring(i * 3, i * 3 + 3) + ",";
        }

        formatNum = new StringBuilder(formatNum).reverse().toString();
        if (intParts.length == 1) {
            return formatNum;
        }
        return formatNum + "." + intParts[1];
    }

    /**
     * Returns the uppercase hex MD5 of the package's installed APK file. An unknown package gives
     * "". A file that cannot be read gives the null that Md5Util.getFileMd5 returns.
     */
    public static String getApkMd5(Context context, String packageName) {
        String sourceDir = "";
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    0);
            sourceDir = packageInfo.applicationInfo.sourceDir;
            return Md5Util.getFileMd5(sourceDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Only NameNotFoundException is read as "not installed"; other exceptions propagate to the
     * caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Picks the largest unit the size strictly exceeds and keeps two decimals by truncation. For
     * 1536, 153600 / 1024 = 150 hundredths, so "1.5KB". Exactly 1024 is not above 1024 and gives
     * "1024B". Zero or negative sizes give an empty string.
     */
    public static String formatFileSize(long num) {
        if (num > (1024 * 1024 * 1024)) {
            return ((num * 100) / 1024 / 1024 / 1024) / 100f + "GB";
        } else if (num > (1024 * 1024)) {
            return ((num * 100) / 1024 / 1024 ) / 100f + "MB";
        } else if (num > 1024) {
            return (num * 100 / 1024) / 100f + "KB";
        } else if (num > 0) {
            return num + "B";
        }

        return "";
    }

    /**
     * 网络是否连接上
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();

            // A null manager or no active network gives false. Otherwise the network must both
            // report isConnected and be in the CONNECTED state.
            if (activeNetInfo != null
                    && activeNetInfo.isConnected()
                    && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects non-system apps, plus system apps that have received an update, as objects of the
     * form {"PN": packageName}. GET_UNINSTALLED_PACKAGES also lists apps that were removed but
     * kept their data. If a JSON put throws, the loop stops and the entries gathered so far are
     * returned.
     */
    public static JSONArray getInstalledUserApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packageInfoList = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        JSONArray userApps = new JSONArray();
        try {
            for (ApplicationInfo appInfo : packageInfoList) {
                JSONObject userApp = new JSONObject();

                // FLAG_SYSTEM is a single bit, so the masked value is either 0 for a user app or
                // the flag itself.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    userApp.put("PN", appInfo.packageName);
                    userApps.put(userApp);
                } else if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    userApp.put("PN", appInfo.packageName);
                    userApps.put(userApp);
                }
            }
        } catch (Exception ignored) {

        }
        return userApps;
    }

    /**
     * 获取应用版本名称
     */
    public static String getVersionName(Context context) {
        // Stays "" if the lookup of the app's own package fails.
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 读取 application meta-data 特定key value
     *
     * @param context
     * @param key
     * @return
     */
    public static String getMetaDataValue(Context context, String key) {
        String value = "";
        Object obj = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data. The inner catch turns the
            // resulting failure into the "" default.
            Bundle aBundle = applicationInfo.metaData;

            try {
                obj = aBundle.get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (obj != null) {
                // Any value type is turned into text, so an integer entry 5 becomes "5".
                value = String.valueOf(obj);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * If the package has no launch intent, null is passed to startActivity, and anything it throws
     * is printed and dropped.
     */
    public static void launchApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
        try {
            context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
