package com.galmevik.duanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.ForegroundTracker;
import com.galmevik.duanzi.view.LoadingActivity;
import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;
import cn.jzvd.JZMediaManager;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.Tencent;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Test support: the stand-in server (started once, on fresh state), the app started as a user
 * starts it, the system's part in starting activities and services, the steps the tests share,
 * and a clean slate for the app's process-wide singletons after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Runs once per test class, not per test. Server records then pile up across the class's
     * tests, so tests match on their own user id or take the last match rather than count
     * everything.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** Starts MainActivity, grants its permissions, runs the loading screen and comes back. */
    protected ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Permissions are granted only after the first resume. The pause and resume below let
        // MainActivity act again with them held, and the next activity it starts must then be the
        // loading screen or the assertion fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        main.pause().resume();
        Intent loading = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        // MainActivity stays paused while the loading screen is in front. It is resumed only after
        // the loading screen's result has been delivered.
        main.pause();
        finishChild(main.get(), Robolectric.buildActivity(LoadingActivity.class, loading).setup(), loading);
        main.resume();
        return main;
    }

    /** Waits for the child to finish, then hands its result to the parent as the system does. */
    protected static void finishChild(Activity parent, ActivityController<? extends Activity> child, Intent request) {
        final Activity activity = child.get();
        // Each turn moves the looper's clock 3 s, so posts the loading screen delays come due
        // without real waiting.
        waitFor("finish of " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 3000);
        // The result is handed over before the child is destroyed, taken from what the child set
        // before finishing.
        shadowOf(parent).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        child.pause().stop().destroy();
    }

    /**
     * Launches the activity that the given one started last, checking its class; the Intent arrives
     * copied through a Parcel, as through the system (so a Serializable extra is not shared).
     */
    protected static <T extends Activity> ActivityController<T> launchNext(Activity from, Class<T> type) {
        // Each call takes the next recorded start off the queue, so the order of calls must follow
        // the order of starts. With none left this is null and the next line throws.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Reading must start where writing began, or createFromParcel reads past the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this, extras holding the app's own classes could not be read back.
        copy.setExtrasClassLoader(type.getClassLoader());
        parcel.recycle();
        return Robolectric.buildActivity(type, copy).setup();
    }

    /**
     * With no step the clock never moves, so posts delayed on the main looper do not run.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 0);
    }

    /**
     * Runs the main looper (and, with stepMillis, its clock) until the condition holds; requests
     * run on the app's own threads meanwhile.
     */
    protected static void waitFor(String what, Callable<Boolean> condition, long stepMillis) {
        // The limit is 15 s of real time, however far the looper's clock is moved.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                if (stepMillis > 0) {
                    // Moves the looper's clock and runs what comes due. idle() runs only what is
                    // due now.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The condition is checked before the deadline, so one that holds after the first
                // turn never times out.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // Real time passes here so the app's background threads can answer.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the screen's requests (its fragments' too) are answered. A test that ends on a
     * screen that loads calls it last: closing the screen does not stop an answer, which would
     * otherwise reach the next test after the reset.
     */
    protected static void settle(BaseActivity screen) {
        // The field is looked up on RequestManager, so the presenter must be one. Otherwise
        // Field.get throws and the wait fails at once.
        waitFor("the answers", () -> (Integer) field(RequestManager.class, "pendingCount").get(screen.presenter) == 0, 100);
    }

    /** Waits for a toast with this text. */
    protected static void waitForToast(String text) {
        waitForToast(text, 0);
    }

    /** Waits for a toast with this text, the looper's clock moving stepMillis a turn. */
    protected static void waitForToast(String text, long stepMillis) {
        // Only the latest toast counts. A match shown and then replaced by another toast is
        // missed. Comparing from the text side keeps a null latest toast from throwing.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), stepMillis);
    }

    /** Waits until the image view shows a bitmap this wide. */
    protected static void waitForImage(ImageView view, int width) {
        waitFor("an image " + width + " wide", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width, 50);
    }

    /**
     * Plays the system's part for ReportService (Robolectric only records a startService): runs each
     * ReportService intent started so far, then the main looper; returns their actions.
     */
    protected static List<String> runServices() {
        List<String> actions = new ArrayList<>();
        // Starts of other services are taken off the queue and dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (ReportService.class.getName().equals(i.getComponent().getClassName())) {
                actions.add(i.getAction());
                // The service's work runs here, synchronously on the test thread.
                Robolectric.buildIntentService(ReportService.class, i).create().handleIntent().destroy();
            }
        }
        // Runs the main-thread posts the services left, such as toasts, before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    /** The last request the server got at this path, as sent, or "" if none. */
    protected static String lastRequest(String path) {
        List<String> all = StubServer.requests(path);
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    // ---- the user's steps, and the other apps' part

    /** Taps the view with this id. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types into the text field with this id (its text replaced). */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the TextView with this id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under the view, one a line. */
    protected static String texts(View view) {
        // Only this view's own visibility is checked. Hidden ancestors above the given view are
        // not.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews, so their texts count too.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        // A view that is neither TextView nor ViewGroup yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** Waits for an activity started without a result to finish, then ends it. */
    protected static void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // The clock is not moved here, so the activity must finish without delayed posts.
        waitFor("finish of " + activity.getClass().getSimpleName(), activity::isFinishing);
        controller.pause().stop().destroy();
    }

    /** Installs an app with this package on the phone. */
    protected static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Installed without signatures, so any check on the installer's certificate fails for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Installs WeChat as genuine: signed with the certificate its SDK checks. */
    protected static void installWeChat() throws Exception {
        // The certificate is read from the SDK's own private constant so it always matches what
        // the SDK expects. If the field is renamed, this throws NoSuchFieldException.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Plays the WeChat app answering the request the activity sent: launches the app's WeChat entry
     * screen and hands it the answer as the SDK does (singleTop: a new Intent); finish it with finishChild.
     */
    protected static ActivityController<WXEntryActivity> weChatAnswers(Activity from, BaseResp resp) {
        // The activity's next started activity must be the WeChat entry screen.
        ActivityController<WXEntryActivity> wx = launchNext(from, WXEntryActivity.class);
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        int sdkVersion = 0x27000D00;
        Intent answer = new Intent(from, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        // A singleTop screen already running gets the answer through onNewIntent, paused around it
        // as the system does.
        wx.pause().newIntent(answer).resume();
        return wx;
    }

    // ---- account steps (the My tab, registration, sign-in)

    /** Starts the app and opens the My tab, whose profile is then the tourist's. */
    protected MainActivity myTab() {
        MainActivity main = startApp().get();
        click(main, R.id.main_my_layout);
        // The tourist exists only once the start-up requests are answered.
        waitFor("the tourist's profile", () -> CurrentUser.getInstance().isTourist());
        return main;
    }

    /** The tourist registers with this phone (password abc123) from the My tab. */
    protected static void fullAccount(MainActivity main, String phone) {
        click(main, R.id.my_userinfo_layout);
        ActivityController<TouristRegisterActivity> c = launchNext(main, TouristRegisterActivity.class);
        submitCode(c.get(), phone, null, "abc123");
        close(c);
    }

    /** Starts the app; the tourist registers with this phone from the My tab. */
    protected MainActivity fullUser(String phone) {
        MainActivity main = myTab();
        fullAccount(main, phone);
        return main;
    }

    /** Starts the app; the tourist registers with this phone, signs out and signs the seed account 13800000001 in. */
    protected MainActivity seedAccount(String phone) {
        MainActivity main = fullUser(phone);
        LoginActivity login = signOut(main);
        signIn(login, "13800000001", "123456");
        // Only the sign-in screen closing is awaited. The signed-in profile is not checked.
        waitFor("the sign-in", login::isFinishing);
        return main;
    }

    /**
     * On a phone screen (register as a tourist, password, phone binding): asks for a code for the
     * phone, then submits the given code and password (a null code: the one the server sent).
     */
    protected static void submitCode(Activity a, String phone, String code, String password) {
        type(a, R.id.modifypwd_phonenumber, phone);
        click(a, R.id.modifypwd_getcode);
        // The server holds a code only once this request is answered, so the code is read from it
        // after the toast.
        waitForToast("验证码已下发");
        type(a, R.id.modifypwd_code, code == null ? StubServer.lastCode(phone) : code);
        type(a, R.id.modifypwd_pwd, password);
        click(a, R.id.modifypwd_comit);
    }

    /** Types the phone and password into the sign-in screen and taps sign-in. */
    protected static void signIn(LoginActivity login, String phone, String password) {
        type(login, R.id.login_phonenumber, phone);
        type(login, R.id.login_pwd, password);
        click(login, R.id.login_login);
    }

    /** A full user signs out on the profile screen; the My tab then opens the sign-in screen. */
    protected static LoginActivity signOut(MainActivity main) {
        ActivityController<UserInfoActivity> info = profile(main);
        click(info.get(), R.id.userinfo_exit);
        close(info);
        return launchNext(main, LoginActivity.class).get();
    }

    /** Opens the profile screen from the My tab and waits until it has the server's profile. */
    protected static ActivityController<UserInfoActivity> profile(MainActivity main) {
        // An array because the lambda cannot assign a local variable.
        boolean[] loaded = {false};
        Observer fetched = (o, arg) -> loaded[0] = true;
        // Added before the tap so a notification during launch is not missed. Any notification
        // counts as loaded.
        CurrentUser.getInstance().addObserver(fetched);
        click(main, R.id.my_userinfo_layout);
        ActivityController<UserInfoActivity> info = launchNext(main, UserInfoActivity.class);
        waitFor("the profile", () -> loaded[0]);
        // Removed so the observer does not outlive this call.
        CurrentUser.getInstance().deleteObserver(fetched);
        return info;
    }

    @After
    public void resetProcessState() throws Exception {
        Object tracker = instance("com.galmevik.duanzi.helper.ReadTimeTracker");
        // The timer is cancelled before the instance is dropped. Once the reference is gone,
        // nothing could stop its thread, and it would run on into the next test.
        if (tracker != null) {
            ((Timer) field(tracker.getClass(), "timer").get(tracker)).cancel();
        }
        for (String name : new String[]{"com.galmevik.duanzi.helper.ReadTimeTracker", "com.galmevik.duanzi.model.CurrentUser",
                "com.galmevik.duanzi.helper.TaskManager", "com.galmevik.duanzi.helper.RateLimiter",
                "com.galmevik.duanzi.helper.AdConfig", "com.galmevik.duanzi.cache.CacheManager",
                "com.galmevik.duanzi.cache.DbManager", "com.galmevik.duanzi.download.DownloadManager"}) {
            // Looked up by name, so a renamed class or field compiles but makes every test fail
            // here. Each class needs a static field named instance.
            field(Class.forName(name), "instance").set(null, null);
        }
        Constructor<ForegroundTracker> foreground = ForegroundTracker.class.getDeclaredConstructor();
        // The constructor is private.
        foreground.setAccessible(true);
        field(ForegroundTracker.class, "instance").set(null, foreground.newInstance());
        ((List<?>) field(JokeApplication.class, "activityStack").get(null)).clear();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The player timer is stopped before the media player is released.
        JZVideoPlayer player = JZVideoPlayerManager.getFirstFloor();
        if (player != null) {
            // a video left playing would go on counting play time into the next test
            player.cancelProgressTimer();
            JZMediaManager.instance().releaseMediaPlayer();
        }
        JZVideoPlayerManager.setFirstFloor(null);
        JZVideoPlayerManager.setSecondFloor(null);
        Tencent.reset();
        MiPushClient.reset();
    }

    private static Object instance(String name) throws Exception {
        return field(Class.forName(name), "instance").get(null);
    }

    /**
     * getDeclaredField sees only fields declared on this exact class, not inherited ones.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
