package com.galmevik.duanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galmevik.duanzi.util.ForegroundTracker;
import com.galmevik.duanzi.view.LoadingActivity;
import com.galmevik.duanzi.view.MainActivity;
import cn.jzvd.JZVideoPlayerManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Test support: the stand-in server (started once, on fresh state), the app started as a user
 * starts it, the system's part in starting activities, and a clean slate for the app's
 * process-wide singletons after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** Starts MainActivity, grants its permissions, runs the loading screen and comes back. */
    protected ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        main.pause().resume();
        Intent loading = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        main.pause();
        finishChild(main.get(), Robolectric.buildActivity(LoadingActivity.class, loading).setup(), loading);
        main.resume();
        return main;
    }

    /** Waits for the child to finish, then hands its result to the parent as the system does. */
    protected static void finishChild(Activity parent, ActivityController<? extends Activity> child, Intent request) {
        final Activity activity = child.get();
        waitFor("finish of " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 3000);
        shadowOf(parent).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        child.pause().stop().destroy();
    }

    /** Launches the activity that the given one started last, checking its class. */
    protected static <T extends Activity> ActivityController<T> launchNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 0);
    }

    /**
     * Runs the main looper (and, with stepMillis, its clock) until the condition holds; requests
     * run on the app's own threads meanwhile.
     */
    protected static void waitFor(String what, Callable<Boolean> condition, long stepMillis) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                if (stepMillis > 0) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void resetProcessState() throws Exception {
        Object tracker = instance("com.galmevik.duanzi.helper.ReadTimeTracker");
        if (tracker != null) {
            ((Timer) field(tracker.getClass(), "timer").get(tracker)).cancel();
        }
        for (String name : new String[]{"com.galmevik.duanzi.helper.ReadTimeTracker", "com.galmevik.duanzi.model.UserInfo2",
                "com.galmevik.duanzi.helper.TaskManager", "com.galmevik.duanzi.helper.RateLimiter",
                "com.galmevik.duanzi.helper.AdConfig", "com.galmevik.duanzi.cache.CacheManager",
                "com.galmevik.duanzi.cache.DbManager", "com.galmevik.duanzi.download.DownloadManager"}) {
            field(Class.forName(name), "instance").set(null, null);
        }
        Constructor<ForegroundTracker> foreground = ForegroundTracker.class.getDeclaredConstructor();
        foreground.setAccessible(true);
        field(ForegroundTracker.class, "instance").set(null, foreground.newInstance());
        ((List<?>) field(JokeApplication.class, "activityStack").get(null)).clear();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        JZVideoPlayerManager.setFirstFloor(null);
        JZVideoPlayerManager.setSecondFloor(null);
        Tencent.reset();
        MiPushClient.reset();
    }

    private static Object instance(String name) throws Exception {
        return field(Class.forName(name), "instance").get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
