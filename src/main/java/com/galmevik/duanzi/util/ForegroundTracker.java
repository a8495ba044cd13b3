/*
 * Tracks whether any activity of the app is in the foreground, using a single shared instance that
 * receives activity lifecycle callbacks. Resuming an activity marks the app as foreground and
 * cancels any pending check. Pausing posts a check 500 ms later, which marks the app as background
 * only if no activity resumed in between. This delay stops a switch from one activity to the next,
 * where the old one pauses before the new one resumes, from counting as leaving the app.
 */
package com.galmevik.duanzi.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static String TAG = "Foreground";

    /**
     * Created when the class loads. Its Handler therefore binds to the Looper of that thread,
     * which must have one, normally the main thread.
     */
    private static ForegroundTracker instance = new ForegroundTracker();

    public static void registerCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static ForegroundTracker getInstance() {
        return instance;
    }
    private final int delayMillis = 500;
    private Runnable backgroundCheckRunnable;
    /**
     * resumed is what isForeground reports; paused records whether the latest event was a pause.
     */
    private boolean resumed = false;
    private boolean paused = true;

    private ForegroundTracker() {
        handler = new Handler();
    }

    private Handler handler;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        resumed = true;

        if (backgroundCheckRunnable != null) {
            handler.removeCallbacks(backgroundCheckRunnable);
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (backgroundCheckRunnable != null) {
            handler.removeCallbacks(backgroundCheckRunnable);
        }

        // Trace: A pauses (paused=true), then B resumes within 500 ms (paused=false, check
        // cancelled), so resumed stays true. If nothing resumes, the check finds both flags true
        // and clears resumed.
        handler.postDelayed(backgroundCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (resumed && paused) {
                    resumed = false;
                    Log.i(TAG, "went background");
                } else {
                    Log.i(TAG, "still foreground");
                }
            }
        }, delayMillis);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isForeground() {
        return resumed;
    }

}
