/*
 * Covers the app's start and the main screen against StubServer. The tests check the three bottom
 * tabs and the permission prompts, and the loading screen that signs in a tourist. They also cover
 * the update and push dialogs, the download of an update, the online reward countdown, the
 * interstitial, the exit dialog and the device register. Most tests compare what the UI shows with
 * what the server recorded: request bodies, balances and stored records. Shared helpers find a
 * dialog or a view by its exact text, click it and idle the main looper so its handlers run. Where
 * the app exits the process, the click runs under a temporary SecurityManager that records the
 * exit status and refuses the exit.
 */
package com.galmevik.duanzi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.cache.CacheManager;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.TaskRecord;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.ForegroundTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The app's start and the main screen: tabs, permissions, loading screen, update, push notice, online reward, exit. */
public class MainScreenTest extends AppTestCase {

    @Test
    public void startSetsUpTheTrackersAndTheTabsSwitchWithTheirIcons() {
        final MainActivity main = startApp().get();
        // The push client registers once during the start.
        assertEquals(1, MiPushClient.registerCount);
        assertTrue(ForegroundTracker.getInstance().isForeground());
        // The online-time counter for the day must have reached the cache with a positive number
        // of seconds, so the tracker is running.
        waitFor("a second online in the cache", new Callable<Boolean>() {
            public Boolean call() {
                Object seconds = CacheManager.get().get(CurrentUser.getInstance().getDayOnlineTimeKey());
                return seconds != null && (long) seconds > 0;
            }
        });
        assertTab(main, 0);
        main.findViewById(R.id.main_task_layout).performClick();
        assertTab(main, 1);
        // On the task tab the online reward badge is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_onlinetask_layout).getVisibility());
        main.findViewById(R.id.main_my_layout).performClick();
        assertTab(main, 2);
        main.findViewById(R.id.main_index_layout).performClick();
        assertTab(main, 0);
        settle(main);
    }

    @Test
    public void grantedPermissionsSetUpTheImageLoaderPushAliasAndLoadingScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is set before the activity is built, so the permission flow has a known id
        // to pass on as the push alias below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000004");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With nothing granted, the first resume requests all three permissions and the image
        // loader stays uninitialised.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertFalse(ImageLoader.getInstance().isInited());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // A pause and resume makes the activity check its permissions again; now only location is
        // missing, so only location is asked for.
        controller.pause().resume();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        // startedLoading drains every queued started intent, so the intents checked later come
        // only from the next resume.
        assertFalse(startedLoading(main));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        // Only once all three permissions are held does the activity initialise the image loader,
        // set the device id as the push alias and start the loading screen.
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("860000000000004", MiPushClient.lastAlias);
        assertEquals(LoadingActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        // The loading screen is started for a result with request code 3000.
        assertEquals(3000, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void loadingScreenSignsInATouristThenTheUpdateAndPushAreAsked() {
        // The login requests are counted before the start, so the count below isolates the one the
        // loading screen sends.
        List<String> logins = StubServer.requests("/user/thirdLogin.do");
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        // The loading screen records the long interval's time, which the resume below relies on to
        // skip a second loading screen.
        assertTrue(RateLimiter.getInstance().hasRecordedLongTime());
        assertTrue(CurrentUser.isLoggedIn());
        assertEquals(CurrentUser.getInstance().getUserId(), PrefsConfig.getUserId());
        assertEquals(logins.size() + 1, StubServer.requests("/user/thirdLogin.do").size());
        // The new login request's JSON body marks the user as a tourist.
        assertTrue(StubServer.requests("/user/thirdLogin.do").get(logins.size()).contains("\"IsTourist\":1"));
        waitForDialog("更新提示");
        waitForDialog("今日推荐");

        // Back on the main screen within the long interval: no second loading screen.
        controller.pause().resume();
        assertFalse(startedLoading(main));

        // Signed in already: the loading screen signs in nobody and still finishes with a result.
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // 1600 ms of main looper time are enough here for the loading screen to finish on its own.
        shadowOf(loading.get().getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(loading.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loading.get()).getResultCode());
        assertEquals(logins.size() + 1, StubServer.requests("/user/thirdLogin.do").size());
        settle(main);
    }

    @Test
    public void updateDownloadsWithItsNotificationRenamesTheFileAndHandsItToTheInstaller() {
        final MainActivity main = startApp().get();
        // Clicking the update button shows a toast first, then the download runs until the app
        // starts the installer.
        click(waitForDialog("更新提示"), "更新");
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        waitFor("the installer", new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(main).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file is renamed to the package name and version with an .apk suffix.
        assertEquals("com.galmevik.duanzi_1.1.apk", apk.getName());
        assertTrue(apk.exists());
        // The file must match the server's apk byte for byte in length, and the .temp file it was
        // written to must be gone.
        assertEquals(new File("stubs/server/media/duanzi-1.1.apk").length(), apk.length());
        assertFalse(new File(apk.getPath() + ".temp").exists());
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The first notification posted ends with the finished-download text.
        assertEquals("下载完成", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void cancellingAnUpdateThatIsNotForcedStays() {
        MainActivity main = startApp().get();
        Dialog update = waitForDialog("更新提示");
        click(update, "取消");
        // In a non-forced update, the cancel button only closes the dialog; the activity keeps
        // running.
        assertFalse(update.isShowing());
        assertFalse(main.isFinishing());
        settle(main);
    }

    @Test
    public void cancellingAForcedUpdateClosesTheApp() throws Exception {
        // The server is switched to forced updates only for this test; the finally restores the
        // non-forced setting for later tests.
        StubServer.setUpgradeForce(1);
        try {
            MainActivity main = startApp().get();
            Dialog update = waitForDialog("更新提示");
            assertTrue(texts(update.getWindow().getDecorView()).contains("如果不进行更新程序将无法正常运行"));
            // A forced update's dialog cannot be dismissed with back.
            assertFalse(shadowOf(update).isCancelable());
            // Cancelling asks for exit status 0, after the activity finishes and the process is
            // killed.
            assertEquals(0, clickTrappingExit(find(update.getWindow().getDecorView(), "取消")));
            assertTrue(main.isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            settle(main);
        } finally {
            StubServer.setUpgradeForce(0);
        }
    }

    @Test
    public void pushNoticeOpensItsPageAndItsRewardIsPaidOnce() {
        MainActivity main = startApp().get();
        Dialog push = waitForDialog("今日推荐");
        String userId = CurrentUser.getInstance().getUserId();
        int serverCoins = StubServer.balance(userId);
        double coins = CurrentUser.getInstance().getBalance();
        assertTrue(texts(push.getWindow().getDecorView()).contains("进入获得金币20>>"));

        ((View) push.findViewById(R.id.dpush_desc).getParent()).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page is opened with its URL in the extra named "extra", ending in the notice's path
        // and id.
        assertTrue(page.getStringExtra("extra").endsWith("/page/push?id=PU1"));
        // The reward request is checked only after runServices, both on the server and in the
        // local balance.
        runServices();
        assertEquals(serverCoins + 20, StubServer.balance(userId));
        assertEquals(coins + 20, CurrentUser.getInstance().getBalance(), 0);
        // The reward toast uses a custom view; rewardToast reads its coin text.
        assertEquals("20 金币", rewardToast());
        // Opening the page leaves the dialog on screen.
        assertTrue(push.isShowing());

        // "打开" opens the page again; the server pays a notice once.
        click(push, "打开");
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        runServices();
        // The second open starts the page again but pays nothing more, on either side.
        assertEquals(serverCoins + 20, StubServer.balance(userId));
        assertEquals(coins + 20, CurrentUser.getInstance().getBalance(), 0);
    }

    @Test
    public void onlineRewardCountsDownThenIsClaimedAndTheNextOneStarts() {
        final MainActivity main = startApp().get();
        TextView badge = (TextView) main.findViewById(R.id.main_onlinetask);
        // 00:2\d waits until between 20 and 29 seconds are left.
        waitForText(badge, "00:2\\d");
        // subSequence(3, 5) takes the seconds of "mm:ss", so for "00:27" the regex is
        // 00:(?!27)\d\d. It waits until the seconds shown differ from those just read, which
        // proves the badge counts down.
        waitForText(badge, "00:(?!" + badge.getText().subSequence(3, 5) + ")\\d\\d");
        String userId = CurrentUser.getInstance().getUserId();
        int serverCoins = StubServer.balance(userId);
        double coins = CurrentUser.getInstance().getBalance();
        // The rest of the 30 seconds passes on both sides.
        TaskRecord reward = TaskManager.getInstance().getCurrentReward();
        StubServer.addOnlineSeconds(userId, 30);
        // Adds the local seconds still missing (openTime minus currentOpenTime), so the app's
        // count reaches due together with the server's.
        reward.addOpenTime(reward.openTime - reward.currentOpenTime);
        waitForText(badge, "领10");
        main.findViewById(R.id.main_onlinetask_layout).performClick();
        // Claiming starts the next reward, whose countdown begins at two minutes; the regex also
        // accepts a tick already taken off.
        waitForText(badge, "02:00|01:5\\d");
        // The claimed reward was id 1; the current one is now id 2.
        assertEquals("2", TaskManager.getInstance().getCurrentReward().id);
        assertEquals(serverCoins + 10, StubServer.balance(userId));
        assertEquals(coins + 10, CurrentUser.getInstance().getBalance(), 0);
        assertEquals("10 金币", rewardToast());
    }

    @Test
    public void onlineRewardNotYetDueIsNotPaid() {
        final MainActivity main = startApp().get();
        TextView badge = (TextView) main.findViewById(R.id.main_onlinetask);
        waitForText(badge, "00:\\d\\d");
        // Claim requests are counted before the tap; a tap before the reward is due must send
        // none.
        int claims = StubServer.requests("/task/gainOnlineReward.do").size();
        main.findViewById(R.id.main_onlinetask_layout).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(claims, StubServer.requests("/task/gainOnlineReward.do").size());

        // The app's count says due, the server's does not: its Error shows and nothing moves.
        double coins = CurrentUser.getInstance().getBalance();
        TaskRecord reward = TaskManager.getInstance().getCurrentReward();
        // Only the app's count is moved to due; the server still holds the real seconds online.
        reward.addOpenTime(reward.openTime);
        waitForText(badge, "领10");
        main.findViewById(R.id.main_onlinetask_layout).performClick();
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("在线时间未到");
            }
        });
        // After the refusal the same reward stays current and its badge still offers the claim.
        assertEquals("1", TaskManager.getInstance().getCurrentReward().id);
        assertEquals("领10", badge.getText().toString());
        assertEquals(coins, CurrentUser.getInstance().getBalance(), 0);
    }

    @Test
    public void interstitialShowsOncePerShortInterval() {
        ActivityController<MainActivity> controller = startApp();
        // The interstitial is shown once by the start.
        assertEquals(1, controller.get().interstitialAd.getShownCount());
        // A resume within the short interval does not show it again.
        controller.pause().resume();
        assertEquals(1, controller.get().interstitialAd.getShownCount());
        settle(controller.get());
    }

    @Test
    public void backAsksBeforeLeavingAndLeavingClosesEveryActivity() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        // A second activity is opened, so the test can check that leaving finishes activities
        // other than the main one.
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("extra", StubServer.HOST + "/page/push?id=PU1")).setup().get();
        // onKeyDown returns true, so the activity consumes back and asks first instead of closing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog exit = waitForDialog("确定要离开应用吗？");
        // The stay button only dismisses the dialog.
        click(exit, "再看会");
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        exit = waitForDialog("确定要离开应用吗？");
        // Leaving asks for exit status 0 and finishes the main screen and the page opened above.
        assertEquals(0, clickTrappingExit(find(exit.getWindow().getDecorView(), "我要离开")));
        assertTrue(main.isFinishing());
        assertTrue(page.isFinishing());
        settle(main);
        // closed, the screen and its tabs observe no more: a later change reaches none of them
        controller.pause().stop().destroy();
        // Once the main screen is destroyed, the task manager has no observers left.
        assertEquals(0, TaskManager.getInstance().countObservers());
        CurrentUser.getInstance().addBalance(1);
    }

    @Test
    public void installedAppsAreRegisteredOnceAfterThePermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000041");
        ActivityController<MainActivity> controller = startApp();
        waitFor("the device register", new Callable<Boolean>() {
            public Boolean call() {
                return registers().size() == 1;
            }
        });
        // The record's body lists the app's own package as an installed app.
        assertTrue(registers().get(0).contains("{\"PN\":\"com.galmevik.duanzi\"}"));
        controller.pause().resume();
        // After another resume and an idle looper, the device still has exactly one register.
        shadowOf(controller.get().getMainLooper()).idle();
        assertEquals(1, registers().size());
        settle(controller.get());
    }

    /** This device's registers (the stand-in server keeps its Imei). */
    private static List<String> registers() {
        // Records are matched on the device id set in
        // installedAppsAreRegisteredOnceAfterThePermissions, so registers left by other tests do
        // not count.
        List<String> mine = new ArrayList<>();
        for (String r : StubServer.records("deviceRegister")) {
            if (r.contains("\"Imei\":\"860000000000041\"")) {
                mine.add(r);
            }
        }
        return mine;
    }

    private static void assertTab(MainActivity main, int tab) {
        // Idling first lets the fragment transactions from the tab click complete before their
        // visibility is read.
        shadowOf(main.getMainLooper()).idle();
        String[] tags = {"MainHomeFragment", "MainTaskFragment", "MainMyFragment"};
        // Each row holds the tab's icon view, then its normal drawable, then its pressed drawable.
        int[][] icons = {{R.id.main_index_img, R.drawable.main_index_normal, R.drawable.main_index_pressed},
                {R.id.main_task_img, R.drawable.main_newest_normal, R.drawable.main_newest_pressed},
                {R.id.main_my_img, R.drawable.main_my_normal, R.drawable.main_my_pressed}};
        for (int i = 0; i < 3; i++) {
            // The tag doubles as the failure message, so a failure names the fragment whose
            // visibility was wrong.
            assertEquals(tags[i], i == tab, main.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
            ImageView icon = (ImageView) main.findViewById(icons[i][0]);
            // Column 2 (pressed) is expected for the selected tab and column 1 (normal) for the
            // others, compared by the resource the drawable was created from.
            assertEquals(icons[i][i == tab ? 2 : 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** Whether the activity started the loading screen (it also starts the system's permission requests). */
    private static boolean startedLoading(Activity activity) {
        boolean found = false;
        // The loop always drains the whole queue, even after a match, so later checks see only
        // newer intents.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // The component is checked for null first, because not every started intent names a
            // component.
            found |= i.getComponent() != null && LoadingActivity.class.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    private static void waitForText(final TextView view, final String regex) {
        waitFor(regex, new Callable<Boolean>() {
            public Boolean call() {
                // String.matches needs the whole text to match, and the view must be shown, so a
                // hidden badge never satisfies the wait.
                return view.isShown() && view.getText().toString().matches(regex);
            }
        });
    }

    private static Dialog waitForDialog(final String text) {
        // The one-element array carries the match out of the anonymous Callable, which can only
        // use effectively final locals.
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog with " + text, new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // The first dialog still showing whose texts contain the given text is taken;
                    // dialogs already dismissed are skipped.
                    if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                        found[0] = d;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static void click(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        // Idling the main looper lets work the click posted, such as dismissing the dialog or
        // starting an activity, run before the test checks it.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Text must match exactly. Buttons extend TextView, so they are found too.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Depth-first search in child order returns the first match, or null when none is found,
        // and performClick on that null then throws.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String rewardToast() {
        // The latest toast must carry the custom coin view; otherwise the lookup throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_coins)).getText().toString();
    }

    /**
     * Clicks the view while System.exit is refused (it would end the test JVM); returns the exit
     * status the app asked for, or -1.
     */
    private static int clickTrappingExit(View view) {
        final int[] status = {-1};
        SecurityManager trap = new SecurityManager() {
            // Every other permission check passes, so installing the manager only changes what
            // happens on exit.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // The exit status is stored before throwing, so the status the app asked for
                // survives the refused exit.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        };
        System.setSecurityManager(trap);
        try {
            // The SecurityException from checkExit unwinds out of the click and is caught below.
            // Any code after the exit call in the click handler does not run.
            view.performClick();
        } catch (SecurityException expected) {
        } finally {
            // The manager is removed in finally, so later tests run with exits allowed again.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
