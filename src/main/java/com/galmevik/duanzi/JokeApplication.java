/*
 * Holds process-wide setup and shared state. onCreate stores the application context for static
 * access, registers foreground tracking, registers push only in the main process, creates the
 * cache singleton and starts the read-time timer. A static list serves as an activity stack:
 * screens must call addActivity and removeActivity themselves, getTopActivity reads the most
 * recently added entry, and finishAllActivities finishes every entry and then ends the process.
 */
package com.galmevik.duanzi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.galmevik.duanzi.cache.CacheManager;
import com.galmevik.duanzi.helper.ReadTimeTracker;
import com.galmevik.duanzi.util.ForegroundTracker;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.LinkedList;
import java.util.List;

public class JokeApplication extends Application {
    /**
     * Null until onCreate runs, so getAppContext called before then returns null.
     */
    private static Context appContext;
    private static List<Activity> activityStack = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        ForegroundTracker.registerCallbacks(this);

        // onCreate runs once in every process the app starts, so without this check each extra
        // process would register push again.
        if(isMainProcess()){
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
        CacheManager.getInstance(this);

        ReadTimeTracker.createInstance();
        ReadTimeTracker.getInstance().startTimer();
    }

    /**
     * True only when some running process has both this pid and a name equal to the package name;
     * a secondary process such as "pkg:remote" has the right pid but the wrong name, so it returns
     * false.
     */
    private boolean isMainProcess() {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getTopActivity() {
        // Returns null on an empty stack; otherwise the last added activity that has not been
        // removed.
        return activityStack.size() == 0 ? null : activityStack.get(activityStack.size() - 1);
    }

    public static void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The kill in finally runs even if a finish call throws, so this method never returns normally
     * and callers should treat it as ending the app.
     */
    public static void finishAllActivities() {
        try {
            for (Activity activity : activityStack) {
                if (null != activity)
                    activity.finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }


}
