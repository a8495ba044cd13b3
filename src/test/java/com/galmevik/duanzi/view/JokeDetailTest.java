package com.galmevik.duanzi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.image.GifImageLoader;
import com.galmevik.duanzi.model.UserInfo2;
import com.galmevik.duanzi.view.widget.JokeVideoPlayer;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.view.base.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerManager;
import stubserver.StubServer;

/** Joke detail: the joke, its comments, acting on it, the reading wheel; reached from the home feeds. */
public class JokeDetailTest extends AppTestCase {

    @Test
    public void detailShowsTheJokeItsStillImageTheBannerAndTheCollectState() {
        ActivityController<MainActivity> main = startApp();
        RecyclerView feed = feed(main.get(), IndexFragment.class);
        row(feed, "公司楼下新开的店").performClick();
        JokeDetailActivity detail = openDetail(main.get()).get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        assertTrue(texts(list).contains("公司楼下新开的店，名字太有才了。"));
        assertEquals(View.GONE, list.findViewById(R.id.progress_wheel).getVisibility());
        ImageView image = (ImageView) list.findViewById(R.id.gif_photo_view);
        waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120, 100);
        assertTrue(texts(detail.findViewById(R.id.bannerContainer)).contains("广告"));

        assertEquals("收藏", morePopupText(detail));
        popup().findViewById(R.id.pmore_collect_layout).performClick();
        waitForToast("收藏成功");
        detail.finish();
        row(feed, "公司楼下新开的店").performClick();
        detail = openDetail(main.get()).get();
        assertEquals("取消收藏", morePopupText(detail));
        popup().findViewById(R.id.pmore_collect_layout).performClick();
        waitForToast("已取消收藏");
        assertEquals("收藏", morePopupText(detail));
    }

    @Test
    public void videoPlayTimeFeedsTheVideoReward() {
        // the player library's singletons outlive a test (its media thread does not)
        JZMediaManager.jzMediaManager = null;
        JZMediaManager.savedSurfaceTexture = null;
        JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED = false;
        ActivityController<MainActivity> main = startApp();
        String user = UserInfo2.getInstance().getUserId();
        int coins = StubServer.balance(user);
        row(feed(main.get(), IndexFragment.class), "同桌上课睡觉的一百种姿势").performClick();
        ActivityController<JokeDetailActivity> detail = openDetail(main.get());
        assertEquals(View.GONE, detail.get().findViewById(R.id.jdetail_progress_layout).getVisibility());
        final JokeVideoPlayer player = (JokeVideoPlayer) detail.get().findViewById(R.id.video_view);
        String url = (String) JZUtils.getCurrentFromDataSource(player.dataSourceObjects, 0);
        assertTrue(url.endsWith("/media/clip.mp4"));
        // the video engine here: a one-minute clip whose first frame shows at once
        ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(60000, 0);
        clip.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url, (Map<String, String>) null), clip);

        player.startButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JZMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        final List<String> reports = new ArrayList<>();
        waitFor("30 s of video", () -> reports.addAll(runServices()) && reports.contains("Action_ReportVideoTime"), 1000);
        assertTrue(reports.contains("Action_ReportVedioFirstOpen"));
        waitFor("the video reward", () -> last("/task/gainReadReward.do").contains("\"Type\":1") && StubServer.balance(user) > coins, 100);
    }

    /**
     * Leaving a screen after a video played ends in the player's onCompletion, which needs
     * appcompat-v7 (not on the class path yet); the test lets go of the player here instead.
     */
    @After
    public void letGoOfThePlayer() {
        JZVideoPlayer player = JZVideoPlayerManager.getFirstFloor();
        if (player != null) {
            player.cancelProgressTimer();
            JZMediaManager.instance().releaseMediaPlayer();
            JZVideoPlayerManager.setFirstFloor(null);
        }
    }

    @Test
    public void gifDownloadsUnderItsProgressWheelThenGoesToTheDecoder() throws Exception {
        ActivityController<MainActivity> main = startApp();
        main.get().findViewById(R.id.home_joke).performClick();
        row(feed(main.get(), HomeJokeFragment.class), "这只狗跑得比我上班还快").performClick();
        // the download waits until the test lets it run, as over a slow network
        final List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        JokeDetailActivity detail = launch(main.get(), JokeDetailActivity.class).get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        final TextView percent = (TextView) list.findViewById(R.id.tv_progress);
        assertEquals(View.VISIBLE, list.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals("0%", percent.getText().toString());
        assertTrue(!downloads.isEmpty());

        for (Runnable download : downloads) {
            new Thread(download).start();
        }
        while (!"100%".equals(percent.getText().toString())) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, percent.getVisibility());
        // android-gif-drawable decodes in native code, which does not load here
        try {
            waitFor("the decode", () -> false, 100);
        } catch (LinkageError decoderMissing) {
            assertTrue(String.valueOf(decoderMissing.getStackTrace()[0]).contains("pl.droidsonroids.gif"));
        }
        byte[] gif = GifImageLoader.cache.values().iterator().next();
        assertEquals(new File("stubs/server/media/anim.gif").length(), gif.length);
    }

    @Test
    public void commentsSortPageToTheEndAndLoadRepliesOnce() {
        ActivityController<MainActivity> main = startApp();
        JokeDetailActivity detail = openOldestJoke(main.get()).get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        TextView order = (TextView) list.findViewById(R.id.comment_order_text);
        assertEquals("热门排序", order.getText().toString());
        List<String> praises = column(list, R.id.icomment_praisecount);
        assertTrue(Integer.parseInt(praises.get(0)) >= Integer.parseInt(praises.get(1)));

        list.findViewById(R.id.comment_order_layout).performClick();
        settle(detail);
        assertEquals("最新排序", ((TextView) list.findViewById(R.id.comment_order_text)).getText().toString());
        List<String> times = column(list, R.id.icomment_time);
        assertTrue(times.get(0).compareTo(times.get(1)) >= 0);

        int total = Integer.parseInt(((TextView) list.findViewById(R.id.ijoke_commentcount)).getText().toString());
        assertEquals(10 + 3, list.getAdapter().getItemCount());
        while (list.getAdapter().getItemCount() < total + 3) {
            swipeToEnd(list);
            settle(detail);
        }
        swipeToEnd(list);
        waitForToast("人家也是有底线的");
        assertEquals(View.GONE, list.findViewById(R.id.loadLayout).getVisibility());

        int asked = StubServer.requests("/joke/commentReply.do").size();
        ViewGroup replies = (ViewGroup) row(list, "加载").findViewById(R.id.icomment_reply_layout);
        String more = texts(replies);
        replies.getChildAt(0).performClick();
        settle(detail);
        replies = (ViewGroup) row(list, "同感").findViewById(R.id.icomment_reply_layout);
        assertEquals("加载" + replies.getChildCount() + "评论\n", more);
        assertTrue(!texts(replies).contains("加载"));
        assertEquals(asked + 1, StubServer.requests("/joke/commentReply.do").size());

        View reply = row(list, "同感").findViewById(R.id.icomment_reply_layout);
        for (int i = 0; i < ((ViewGroup) reply).getChildCount(); i++) {
            if (texts(((ViewGroup) reply).getChildAt(i)).contains("同感")) {
                ((ViewGroup) reply).getChildAt(i).performClick();
            }
        }
        EditText editor = (EditText) popup().findViewById(R.id.jdetail_edittext);
        assertEquals("@哈哈哈 ", editor.getText().toString());
        editor.append("我也觉得");
        popup().findViewById(R.id.jdetail_sunmit).performClick();
        waitForToast("回复成功");
        assertTrue(last("/joke/publishReply.do").contains("\"ToUserId\":\"20001\""));
        assertTrue(texts(row(list, "同感")).contains("@哈哈哈我也觉得"));
    }

    @Test
    public void commentReplyLikeShareAndReportCountUpInTheFeedToo() {
        ActivityController<MainActivity> main = startApp();
        RecyclerView feed = feed(main.get(), IndexFragment.class);
        String joke = "同桌上课睡觉的一百种姿势";
        List<String> before = counts(row(feed, joke));
        row(feed, joke).performClick();
        main.pause();
        ActivityController<JokeDetailActivity> screen = openDetail(main.get());
        JokeDetailActivity detail = screen.get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);

        list.findViewById(R.id.ijoke_commentcount_layout).performClick();
        write("i6 说两句");
        waitForToast("评论成功");
        list.findViewById(R.id.comment_order_layout).performClick();
        settle(detail);
        View comment = row(list, "i6 说两句");
        comment.performClick();
        write("i6 回一句");
        waitForToast("回复成功");
        assertTrue(texts(row(list, "i6 说两句")).contains("i6 回一句"));
        row(list, "i6 说两句").findViewById(R.id.icomment_praisecount_layout).performClick();
        waitForToast("点赞成功");
        assertEquals("1", ((TextView) row(list, "i6 说两句").findViewById(R.id.icomment_praisecount)).getText().toString());
        ShadowToast.reset();
        row(list, "i6 说两句").findViewById(R.id.icomment_praisecount_layout).performClick();
        waitForToast("已经赞过了");

        int likes = StubServer.requests("/report/reportJoke.do").size();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("点赞成功");
        ShadowToast.reset();
        list.findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("已经赞过了");
        assertEquals(likes + 1, StubServer.requests("/report/reportJoke.do").size());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq());
        list.findViewById(R.id.ijoke_sharecount_layout).performClick();
        popup().findViewById(R.id.share_qq).performClick();
        Intent share = shadowOf(detail).peekNextStartedActivity();
        finishChild(detail, launchNext(detail, QQEntryActivity.class), share);
        settle(detail);
        assertTrue(last("/report/reportJoke.do").contains("\"Type\":\"1\""));

        detail.findViewById(R.id.jdetail_more).performClick();
        popup().findViewById(R.id.pmore_report_layout).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.report_laji)).setChecked(true);
        report.findViewById(R.id.basedialog_positiveButton).performClick();
        runServices();
        waitForToast("举报成功");
        assertTrue(StubServer.records("reportJoke").get(StubServer.records("reportJoke").size() - 1).contains("\"ReportType\":\"1\""));

        screen.pause().stop().destroy();
        main.resume();
        List<String> after = counts(row(feed, joke));
        for (int i = 0; i < 3; i++) {
            assertEquals(Integer.parseInt(before.get(i)) + 1, Integer.parseInt(after.get(i)));
        }
    }

    @Test
    public void readingWheelTurnsEarnsARewardEachTurnAndOpensTheHelp() {
        ActivityController<MainActivity> main = startApp();
        String user = UserInfo2.getInstance().getUserId();
        int coins = StubServer.balance(user);
        ActivityController<JokeDetailActivity> screen = openOldestJoke(main.get());
        JokeDetailActivity detail = screen.get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        List<String> reports = read(list, 120);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jdetail_progress_layout).getVisibility());
        reports.addAll(read(list, 240));
        while (!reports.contains("Action_ReportReadTime")) {
            reports.addAll(read(list, 360));
        }
        assertTrue(TaskManager.getInstance().getRewardAngle() < 120);
        waitFor("the reading reward", () -> last("/task/gainReadReward.do").contains("\"Type\":2") && StubServer.balance(user) > coins, 100);

        detail.findViewById(R.id.jdetail_progress).performClick();
        assertTrue(texts(launchNext(detail, HelpEarnCoinsActivity.class).get().getWindow().getDecorView()).contains("如何赚金币"));
        screen.pause().stop().destroy();
        assertTrue(runServices().contains("Action_ReportOpenTime"));
        waitFor("the time read", () -> last("/task/reportOpenTime.do").contains("\"Type\":1"), 100);
    }

    // ---- helpers shared with NewsCollectTest

    /** The jokes tab, its next page, then the oldest joke (the one with two pages of comments). */
    static ActivityController<JokeDetailActivity> openOldestJoke(MainActivity main) {
        main.findViewById(R.id.home_joke).performClick();
        RecyclerView feed = feed(main, HomeJokeFragment.class);
        int first = feed.getAdapter().getItemCount();
        swipeToEnd(feed);
        waitFor("the next page", () -> feed.getAdapter().getItemCount() > first, 100);
        row(feed, "老师：“你为什么迟到？”").performClick();
        return openDetail(main);
    }

    /** Reads on (now and then moving the list, as a reader does) until the wheel reaches the angle. */
    static List<String> read(RecyclerView list, int angle) {
        List<String> reports = new ArrayList<>();
        long[] nextMove = {0};
        int[] step = {60};
        waitFor("the wheel at " + angle, () -> {
            if (System.currentTimeMillis() > nextMove[0]) {
                list.scrollBy(0, step[0]);
                step[0] = -step[0];
                nextMove[0] = System.currentTimeMillis() + 2000;
            }
            reports.addAll(runServices());
            return TaskManager.getInstance().getRewardAngle() >= angle || reports.contains("Action_ReportReadTime");
        }, 100);
        return reports;
    }

    /** The texts of one view id in the comment rows shown, top to bottom. */
    static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** Comment, praise and share counts of a feed row or order bar. */
    static List<String> counts(View row) {
        List<String> counts = new ArrayList<>();
        for (int id : new int[]{R.id.ijoke_commentcount, R.id.ijoke_praisecount, R.id.ijoke_sharecount}) {
            counts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return counts;
    }

    /** Types into the comment box that just opened and sends it. */
    static void write(String text) {
        ((EditText) popup().findViewById(R.id.jdetail_edittext)).append(text);
        popup().findViewById(R.id.jdetail_sunmit).performClick();
    }

    static String last(String path) {
        List<String> all = StubServer.requests(path);
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    static PackageInfo qq() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mobileqq";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        return info;
    }

    static RecyclerView feed(MainActivity main, Class<? extends Fragment> page) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                final RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.index_recycleview);
                waitFor("the feed", new Callable<Boolean>() {
                    public Boolean call() {
                        return list.getAdapter().getItemCount() > 3 && list.getChildCount() > 1;
                    }
                }, 100);
                return list;
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** The row showing the text, scrolled into view. */
    static View row(RecyclerView list, String text) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** Launches the detail the feed started and waits for its first comment page. */
    static ActivityController<JokeDetailActivity> openDetail(MainActivity main) {
        ActivityController<JokeDetailActivity> detail = launch(main, JokeDetailActivity.class);
        settle(detail.get());
        return detail;
    }

    /** launchNext, but the extras reach the new screen copied, as through the system (a Serializable joke is not shared). */
    static <T extends Activity> ActivityController<T> launch(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(type.getClassLoader());
        parcel.recycle();
        return Robolectric.buildActivity(type, copy).setup();
    }

    /** Waits until the screen's requests have all been answered. */
    static void settle(final BaseActivity screen) {
        waitFor("the answers", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Field pending = RequestManager.class.getDeclaredField("pendingCount");
                pending.setAccessible(true);
                return (Integer) pending.get(screen.presenter) == 0;
            }
        }, 100);
    }

    static String morePopupText(JokeDetailActivity detail) {
        detail.findViewById(R.id.jdetail_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) popup().findViewById(R.id.pmore_collect_text)).getText().toString();
    }

    static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** A user's upward swipe over the list; returns when the list is still again. */
    static void swipeUp(final RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 200, 0));
        waitFor("the list to settle", new Callable<Boolean>() {
            public Boolean call() {
                return list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
            }
        }, 50);
    }

    /** Swipes until the list's last row shows (the swipe that reaches it asks for the next page). */
    static void swipeToEnd(RecyclerView list) {
        do {
            swipeUp(list);
        } while (((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() + 1 < list.getAdapter().getItemCount());
    }

    static void waitForToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 100);
    }

    /** Plays the system's part for the report service: runs every intent started so far, returns their actions. */
    static List<String> runServices() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            Robolectric.buildService(ReportService.class, intent).create().startCommand(0, actions.size());
        }
        return actions;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
