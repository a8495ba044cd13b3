/*
 * Runs the My tab, the task tab, the notices and the settings from the app's start against
 * StubServer. Accounts are set up through AppTestCase steps: the plain start for a tourist,
 * seedAccount or fullUser for a signed-in user, and signOut. Navigation is checked by taking the
 * next started intent with assertStarted, or by launching it with launchNext, so that each click's
 * intent is consumed before the next click. The tests check the texts views show, whether marks
 * are visible and what the server holds (balances, read notices, done tasks).
 */
package com.galmevik.duanzi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.view.user.LoginActivity;
import com.galmevik.duanzi.view.user.TouristRegisterActivity;
import com.galmevik.duanzi.view.user.UserInfoActivity;
import com.galmevik.duanzi.view.user.UserTermsActivity;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;

import org.junit.Test;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** The My tab, the task tab, notices and settings, run from the app's start. */
public class MyTabTest extends AppTestCase {

    @Test
    public void touristSeesTheirProfileAndIsSentToRegistration() {
        MainActivity main = myTab();
        // A tourist's header shows the tourist name and a zero balance, formatted as a double.
        assertEquals("游客", text(main, R.id.my_name));
        assertEquals("0.0", text(main, R.id.my_total_coins_tx));
        waitForImage((ImageView) main.findViewById(R.id.my_banner1), 240);
        waitForImage((ImageView) main.findViewById(R.id.my_icon), 64);
        // Each entry is clicked in turn, and assertStarted consumes its intent, so every one of
        // them must open tourist registration on its own.
        for (int id : new int[]{R.id.my_myinfo, R.id.my_coinshistory, R.id.my_exchange, R.id.my_banner1, R.id.share_wx,
                R.id.share_quan, R.id.share_qq}) {
            main.findViewById(id).performClick();
            assertStarted(main, TouristRegisterActivity.class);
        }
    }

    @Test
    public void fullUserSeesTheirAccountAndAfterSigningOutIsSentToLogin() {
        MainActivity main = seedAccount("13900080001");
        // the header followed the profile from the registered tourist to the signed-in account
        assertEquals("段子手小王", text(main, R.id.my_name));
        // The balance is shown as a double's string form, so a server balance of 150 must appear
        // as "150.0".
        assertEquals(String.valueOf((double) StubServer.balance("10001")), text(main, R.id.my_total_coins_tx));
        main.findViewById(R.id.my_userinfo_layout).performClick();
        assertStarted(main, UserInfoActivity.class);
        main.findViewById(R.id.my_coinshistory).performClick();
        assertStarted(main, CoinsHistoryActivity.class);
        main.findViewById(R.id.my_exchange).performClick();
        assertStarted(main, ExchangeActivity.class);
        main.findViewById(R.id.my_banner1).performClick();
        assertStarted(main, FriendDescActivity.class);

        signOut(main);
        // Once signed out, the same entries send the user to login instead.
        for (int id : new int[]{R.id.my_myinfo, R.id.my_coinshistory, R.id.my_exchange, R.id.my_banner1}) {
            main.findViewById(id).performClick();
            assertStarted(main, LoginActivity.class);
        }
        // The queue is cleared so that a share click starting nothing shows up as null rather than
        // as an older intent.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.share_wx).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The message entry still opens the notice list after signing out.
        main.findViewById(R.id.my_message).performClick();
        assertStarted(main, NoticeListActivity.class);
    }

    @Test
    public void fullUserSharesTheInviteAndSeesTheirFriends() {
        MainActivity main = seedAccount("13900080002");
        // The share targets' packages are installed first, so the share clicks start their entry
        // activities.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        String url = CurrentUser.getInstance().friendShareUrl;
        assertTrue(url, url.endsWith("?user_id=10001"));
        main.findViewById(R.id.share_wx).performClick();
        Bundle wx = assertStarted(main, WXEntryActivity.class).getExtras();
        // The two buttons for the same entry activity are told apart by action_code: 60200 here,
        // 60300 for share_quan.
        assertEquals(60200, wx.getInt("action_code"));
        assertEquals(url, wx.getString("url"));
        assertEquals(CurrentUser.getInstance().friendShareTitle, wx.getString("title"));
        main.findViewById(R.id.share_quan).performClick();
        assertEquals(60300, assertStarted(main, WXEntryActivity.class).getIntExtra("action_code", 0));
        main.findViewById(R.id.share_qq).performClick();
        Bundle qq = assertStarted(main, QQEntryActivity.class).getExtras();
        assertEquals(url, qq.getString("targetUrl"));
        assertEquals(CurrentUser.getInstance().friendShareIcon, qq.getString("imageUrl"));

        main.findViewById(R.id.my_banner1).performClick();
        final FriendDescActivity desc = launchNext(main, FriendDescActivity.class).get();
        waitFor("the friends' coins", () -> !"0".equals(text(desc, R.id.my_friendincome)));
        // Commas are stripped before parsing, so a formatted "1,200" reads as 1200.
        assertTrue(Integer.parseInt(text(desc, R.id.my_friendincome).replace(",", "")) >= 100);
        desc.findViewById(R.id.my_friendlist).performClick();
        final ListView friends = (ListView) launchNext(desc, FriendListActivity.class).get().findViewById(R.id.friendlist_list);
        waitFor("the friend list", () -> friends.getAdapter().getCount() > 0);
        // rows renders every adapter row, not only the ones on screen, before the text is
        // searched.
        assertTrue(rows(friends, 0).contains("笑笑"));
    }

    @Test
    public void taskTabLoadsAfterTheStartAndShowsATasksDescriptionOnTap() {
        MainActivity main = startApp().get();
        final ListView tasks = (ListView) main.findViewById(R.id.task_list);
        // The task list fills before its tab is shown, so the start alone loads it.
        waitFor("the task list", () -> tasks.getAdapter().getCount() > 0);
        main.findViewById(R.id.main_task_layout).performClick();
        // populateItems makes the ListView's shadow create child views for the adapter rows, so
        // getChildAt can find them.
        shadowOf(tasks).populateItems();
        // Row 0 is a section header with one text; task rows give their title and coin amount; row
        // 5 starts the next section.
        assertEquals("新手任务\n", texts(tasks.getChildAt(0)));
        assertEquals("绑定手机号\n50\n", texts(tasks.getChildAt(1)));
        assertEquals("每日任务\n", texts(tasks.getChildAt(5)));
        assertEquals(View.GONE, tasks.getChildAt(1).findViewById(R.id.titem_done).getVisibility());

        // Tapping a task adds its description as a third text.
        shadowOf(tasks).performItemClick(1);
        shadowOf(tasks).populateItems();
        assertEquals("绑定手机号\n50\n绑定手机号，账号更安全\n", texts(tasks.getChildAt(1)));
        // Tapping another task collapses the first, so only one description is shown at a time.
        shadowOf(tasks).performItemClick(2);
        shadowOf(tasks).populateItems();
        assertEquals("绑定手机号\n50\n", texts(tasks.getChildAt(1)));
        assertEquals("绑定微信\n50\n绑定微信，登录更方便\n", texts(tasks.getChildAt(2)));

        main.findViewById(R.id.task_help).performClick();
        assertStarted(main, HelpEarnCoinsActivity.class);
        settle(main);
    }

    @Test
    public void pullingTheTaskListShowsATaskDoneSinceItLoaded() throws Exception {
        MainActivity main = fullUser("13900080003");
        main.findViewById(R.id.main_task_layout).performClick();
        final ListView tasks = (ListView) main.findViewById(R.id.task_list);
        shadowOf(tasks).populateItems();
        // Right after loading, the task at row 1 has no done mark.
        assertEquals(View.GONE, tasks.getChildAt(1).findViewById(R.id.titem_done).getVisibility());

        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.newest_swipelayout);
        long t = SystemClock.uptimeMillis();
        // The touch goes down at y 100 and moves in 50 px steps to y 900, far enough for the
        // layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(swipe.isRefreshing());
        // Nothing draws here, so the spinner's animation never ends by itself: end it as drawing would.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(swipe.getChildAt(0).getAnimation());
        waitFor("the refreshed list", () -> !swipe.isRefreshing());
        shadowOf(tasks).populateItems();
        // After the refresh the task at row 1 shows its done mark, while row 2 still does not.
        assertEquals(View.VISIBLE, tasks.getChildAt(1).findViewById(R.id.titem_done).getVisibility());
        assertEquals(View.GONE, tasks.getChildAt(2).findViewById(R.id.titem_done).getVisibility());
    }

    @Test
    public void noticesShowUnreadMarksAndOpeningOneMarksItRead() {
        MainActivity main = startApp().get();
        main.findViewById(R.id.main_my_layout).performClick();
        ListView list = notices(main);
        // The first notice row shows title, time and summary, each followed by a newline.
        assertEquals("兑换说明\n2024-05-03 08:00:00\n兑换1-3个工作日到账\n", texts(list.getChildAt(0)));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.fnitem_isnew).getVisibility());

        // Clicking the row hides its unread mark straight away, before the detail screen loads.
        shadowOf(list).performItemClick(0);
        shadowOf(list).populateItems();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.fnitem_isnew).getVisibility());
        // The detail screen is started by the list's own activity, not by the main screen.
        final NoticeDetailActivity detail = launchNext((Activity) list.getContext(), NoticeDetailActivity.class).get();
        waitFor("the notice", () -> text(detail, R.id.ndetail_title).length() > 0);
        assertEquals("2024-05-03 08:00:00", text(detail, R.id.ndetail_time));
        WebView content = (WebView) detail.findViewById(R.id.ndetail_content);
        // The content is loaded as data with a base URL, and that data must contain the notice's
        // text.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("1-3个工作日到账"));

        // the server has it read too: the list opened again marks only the other two
        ListView again = notices(main);
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.fnitem_isnew).getVisibility());
        assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.fnitem_isnew).getVisibility());
    }

    @Test
    public void settingsKeepAutoPlayAndShowTheUserTerms() {
        MainActivity main = startApp().get();
        main.findViewById(R.id.main_my_layout).performClick();
        main.findViewById(R.id.my_config).performClick();
        JokeConfigActivity config = launchNext(main, JokeConfigActivity.class).get();
        CheckBox autoPlay = (CheckBox) config.findViewById(R.id.config_autoplay);
        // Auto play is off by default, and one click stores it in the preferences.
        assertFalse(autoPlay.isChecked());
        autoPlay.performClick();
        assertTrue(PrefsConfig.isAutoPlay());
        main.findViewById(R.id.my_config).performClick();
        // A freshly opened settings screen reads the stored preference and shows the box checked.
        config = launchNext(main, JokeConfigActivity.class).get();
        assertTrue(((CheckBox) config.findViewById(R.id.config_autoplay)).isChecked());
        config.findViewById(R.id.config_userterms).performClick();
        WebView terms = (WebView) launchNext(config, UserTermsActivity.class).get().findViewById(R.id.userterms_webview);
        // The user terms come from a bundled asset, not from the server.
        assertEquals("file:///android_asset/service.html", shadowOf(terms).getLastLoadedUrl());
        settle(main);
    }

    // ---- steps (rows is shared with the coins tests)

    static Intent assertStarted(Activity from, Class<? extends Activity> type) {
        // Takes and removes the next started intent; if nothing was started, getComponent throws
        // on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the notices from the My tab and waits for the server's three. */
    private static ListView notices(MainActivity main) {
        main.findViewById(R.id.my_message).performClick();
        // Each call launches a new notice list, so the second call sees the server's read state
        // afresh.
        ListView list = (ListView) launchNext(main, NoticeListActivity.class).get().findViewById(R.id.newlist_newslist);
        // The wait needs exactly three rows; populateItems then builds their views for getChildAt.
        waitFor("the notices", () -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        return list;
    }

    /** The rows the adapter makes from the given position on, as their visible texts. */
    static String rows(ListView list, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < list.getAdapter().getCount(); i++) {
            // getView is called with no view to reuse, so each row is built fresh, whether or not
            // it is on screen.
            s.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return s.toString();
    }
}
