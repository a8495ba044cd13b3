/*
 * Walks the joke detail, news detail and collection screens the way a user reaches them from
 * MainActivity. It checks their content, the collect state, comment paging and replies, counts
 * carried back to the feed, ads, video and reading rewards, and the GIF download. Most steps tap a
 * view, let launchNext or popup pick up the screen or popup the tap opened, and then use settle,
 * idle or waitFor so the main looper and background work finish before checking. Rewards are
 * checked in two stages: runServices collects the actions of the services the app started, then
 * lastRequest and StubServer show the request that followed and the balance change. The row,
 * swipeUp and swipeToEnd helpers find rows by their text, scrolling as needed, and page lists with
 * real touch events.
 */
package com.galmevik.duanzi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.image.GifImageLoader;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.widget.JokeVideoPlayer;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayer;
import stubserver.StubServer;

/** Joke detail and news detail reached from the home feeds, and the collection from the My tab. */
public class DetailScreensTest extends AppTestCase {

    @Test
    public void detailShowsTheJokeItsStillImageTheBannerAndTheCollectState() {
        MainActivity main = startApp().get();
        RecyclerView feed = feed(main, IndexFragment.class);
        // row scrolls the feed until a child's text contains the title and returns that child;
        // tapping it opens the joke detail.
        row(feed, "公司楼下新开的店").performClick();
        ActivityController<JokeDetailActivity> detail = openDetail(main);
        RecyclerView list = (RecyclerView) detail.get().findViewById(R.id.jdetail_list);
        assertTrue(texts(list).contains("公司楼下新开的店，名字太有才了。"));
        // The progress wheel is gone for a still image, unlike the GIF test below, where it shows
        // during the download.
        assertEquals(View.GONE, list.findViewById(R.id.progress_wheel).getVisibility());
        ImageView image = (ImageView) list.findViewById(R.id.gif_photo_view);
        waitForImage(image, 120);
        assertTrue(texts(detail.get().findViewById(R.id.bannerContainer)).contains("广告"));

        // The more popup's collect label reflects the current state: "收藏" while the joke is not
        // collected.
        assertEquals("收藏", morePopupText(detail.get()));
        popup().findViewById(R.id.pmore_collect_layout).performClick();
        waitForToast("收藏成功", 100);
        // The detail is destroyed and opened again from the feed, so a fresh screen has to show
        // the collected label.
        detail.pause().stop().destroy();
        row(feed, "公司楼下新开的店").performClick();
        detail = openDetail(main);
        assertEquals("取消收藏", morePopupText(detail.get()));
        popup().findViewById(R.id.pmore_collect_layout).performClick();
        waitForToast("已取消收藏", 100);
        // Uncollecting switches the label back within the same screen.
        assertEquals("收藏", morePopupText(detail.get()));
    }

    @Test
    public void videoPlayTimeFeedsTheVideoReward() {
        // the player library's singletons outlive a test, its media thread does not
        JZMediaManager.jzMediaManager = null;
        JZMediaManager.savedSurfaceTexture = null;
        // Clearing the shown flag lets the tip dialog that the test confirms below appear again.
        JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED = false;
        MainActivity main = startApp().get();
        String user = CurrentUser.getInstance().getUserId();
        int coins = StubServer.balance(user);
        row(feed(main, IndexFragment.class), "同桌上课睡觉的一百种姿势").performClick();
        JokeDetailActivity detail = openDetail(main).get();
        assertEquals(View.GONE, detail.findViewById(R.id.jdetail_progress_layout).getVisibility());
        JokeVideoPlayer player = (JokeVideoPlayer) detail.findViewById(R.id.video_view);
        // The player's current URL is read from its data sources, so the media shadow can be keyed
        // on that exact string.
        String url = (String) JZUtils.getCurrentFromDataSource(player.dataSourceObjects, 0);
        assertTrue(url.endsWith("/media/clip.mp4"));
        // the media engine here: a one-minute clip whose first frame shows at once
        ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // At 100 ms into playback the shadow reports that rendering has started.
        clip.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The clip is registered for this URL with no headers, so the shadow player finds its info
        // when the player opens that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url, (Map<String, String>) null), clip);

        player.startButton.performClick();
        // idle runs the work posted by the click, so the confirmation dialog exists before its
        // positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JZMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180); // the display's part
        List<String> reports = new ArrayList<>();
        // Actions are collected across polls because the first-open report can run in an earlier
        // poll than the play-time one.
        waitFor("30 s played", () -> {
            reports.addAll(runServices());
            return reports.contains("Action_ReportVideoTime");
        }, 1000);
        assertTrue(reports.contains("Action_ReportVedioFirstOpen"));
        // The reward request must carry Type 1 and the server balance must exceed its starting
        // value.
        waitFor("the video reward", () -> lastRequest("/task/gainReadReward.do").contains("\"Type\":1") && StubServer.balance(user) > coins, 100);
    }

    @Test
    public void gifDownloadsUnderItsProgressWheelThenGoesToTheDecoder() throws Exception {
        MainActivity main = startApp().get();
        main.findViewById(R.id.home_joke).performClick();
        row(feed(main, HomeJokeFragment.class), "这只狗跑得比我上班还快").performClick();
        // the download waits until the test lets it go, as on a slow network
        List<Runnable> downloads = new ArrayList<>();
        // Every AsyncTask the screen queues goes into downloads instead of running, so the wheel
        // can be seen at 0% first.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        RecyclerView list = (RecyclerView) launchNext(main, JokeDetailActivity.class).get().findViewById(R.id.jdetail_list);
        TextView percent = (TextView) list.findViewById(R.id.tv_progress);
        assertEquals(View.VISIBLE, list.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals("0%", percent.getText().toString());

        // Each download runs on its own thread and is joined before the next one starts; its
        // progress updates are left queued on the main looper.
        for (Runnable download : downloads) {
            Thread t = new Thread(download);
            t.start();
            t.join();
        }
        // Main-looper tasks run one at a time, at most 50, until the percentage reads 100%; the
        // cap ends the loop if it never gets there.
        for (int i = 0; i < 50 && !"100%".equals(percent.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("100%", percent.getText().toString());
        assertEquals(View.VISIBLE, percent.getVisibility());
        // A LinkageError stops idle partway and leaves tasks queued, so idle is retried until a
        // pass completes without throwing, and the last error is kept.
        LinkageError nativeDecoderMissingHere = null;
        for (boolean done = false; !done; ) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                done = true;
            } catch (LinkageError e) {
                nativeDecoderMissingHere = e;
            }
        }
        // The error must come from the GIF decoder library's classes, which shows the downloaded
        // bytes reached decoding.
        assertTrue(nativeDecoderMissingHere.getStackTrace()[0].getClassName().startsWith("pl.droidsonroids.gif."));
        byte[] gif = GifImageLoader.cache.values().iterator().next();
        // The cached bytes are as long as the stub media file, so the whole GIF was downloaded.
        assertEquals(new File("stubs/server/media/anim.gif").length(), gif.length);
    }

    @Test
    public void commentsSortPageToTheEndAndLoadRepliesOnce() {
        JokeDetailActivity detail = openOldestJoke(startApp().get()).get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        // The default order is by popularity; tapping the order control switches to newest first,
        // and the next comment request carries Order 2.
        assertEquals("热门排序", text(list, R.id.comment_order_text));
        list.findViewById(R.id.comment_order_layout).performClick();
        settle(detail);
        assertEquals("最新排序", text(list, R.id.comment_order_text));
        assertTrue(lastRequest("/joke/jokeComment.do").contains("\"Order\":2"));

        int total = Integer.parseInt(text(list, R.id.ijoke_commentcount));
        // Besides the first page's 10 comments the list has 3 other items, 13 in all; paging goes
        // on until all total comments plus those 3 are present.
        assertEquals(10 + 3, list.getAdapter().getItemCount());
        while (list.getAdapter().getItemCount() < total + 3) {
            swipeToEnd(list);
            settle(detail);
        }
        // One more swipe at the end must show the end-of-list toast and hide the load-more footer.
        swipeToEnd(list);
        waitForToast("人家也是有底线的", 100);
        assertEquals(View.GONE, list.findViewById(R.id.loadLayout).getVisibility());

        int asked = StubServer.requests("/joke/commentReply.do").size();
        // The comment with a reply-loading link; tapping its first reply child loads the rest of
        // the replies.
        ViewGroup replies = (ViewGroup) row(list, "加载").findViewById(R.id.icomment_reply_layout);
        String more = texts(replies);
        replies.getChildAt(0).performClick();
        settle(detail);
        replies = (ViewGroup) row(list, "同感").findViewById(R.id.icomment_reply_layout);
        // The link's text named the count that was then loaded, for example "加载3评论" for three
        // replies, and the reply endpoint was asked exactly once more.
        assertEquals("加载" + replies.getChildCount() + "评论\n", more);
        assertEquals(asked + 1, StubServer.requests("/joke/commentReply.do").size());

        // Tapping the reply that contains "同感" opens the reply box addressed to that reply's
        // author.
        for (int i = 0; i < replies.getChildCount(); i++) {
            if (texts(replies.getChildAt(i)).contains("同感")) {
                replies.getChildAt(i).performClick();
            }
        }
        assertEquals("@哈哈哈 ", ((EditText) popup().findViewById(R.id.jdetail_edittext)).getText().toString());
        write("我也觉得");
        waitForToast("回复成功", 100);
        // The reply goes to that author's user id and appears under the comment with its @ prefix.
        assertTrue(lastRequest("/joke/publishReply.do").contains("\"ToUserId\":\"20001\""));
        assertTrue(texts(row(list, "同感")).contains("@哈哈哈我也觉得"));
    }

    @Test
    public void commentReplyLikeShareAndReportCountUpInTheFeedToo() {
        ActivityController<MainActivity> main = startApp();
        RecyclerView feed = feed(main.get(), IndexFragment.class);
        String joke = "同桌上课睡觉的一百种姿势";
        // counts gives the comment, praise and share counts, in that order.
        List<String> before = counts(row(feed, joke));
        row(feed, joke).performClick();
        // main is paused while the detail is in front and resumed at the end, when the feed row
        // must show the new counts.
        main.pause();
        ActivityController<JokeDetailActivity> screen = openDetail(main.get());
        JokeDetailActivity detail = screen.get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);

        list.findViewById(R.id.ijoke_commentcount_layout).performClick();
        write("i6 说两句");
        waitForToast("评论成功", 100);
        // Switching to newest first brings the new comment into the list so that row can find it.
        list.findViewById(R.id.comment_order_layout).performClick();
        settle(detail);
        row(list, "i6 说两句").performClick();
        write("i6 回一句");
        waitForToast("回复成功", 100);
        assertTrue(texts(row(list, "i6 说两句")).contains("i6 回一句"));
        row(list, "i6 说两句").findViewById(R.id.icomment_praisecount_layout).performClick();
        waitForToast("点赞成功", 100);
        assertEquals("1", text(row(list, "i6 说两句"), R.id.icomment_praisecount));
        row(list, "i6 说两句").findViewById(R.id.icomment_praisecount_layout).performClick();
        // A second praise of the same comment only shows the already-praised toast.
        waitForToast("已经赞过了", 100);

        // The joke's praise also goes to the report endpoint: one request for the first tap and
        // none for the repeated tap.
        int reports = StubServer.requests("/report/reportJoke.do").size();
        // Scrolling to the top lays out the joke's own praise and share buttons.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("点赞成功", 100);
        list.findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("已经赞过了", 100);
        assertEquals(reports + 1, StubServer.requests("/report/reportJoke.do").size());

        install("com.tencent.mobileqq");
        list.findViewById(R.id.ijoke_sharecount_layout).performClick();
        popup().findViewById(R.id.share_qq).performClick();
        // peekNextStartedActivity reads the share intent without taking it off the queue, so
        // launchNext still finds the QQ entry screen; finishChild returns that same intent as the
        // result.
        Intent share = shadowOf(detail).peekNextStartedActivity();
        finishChild(detail, launchNext(detail, QQEntryActivity.class), share);
        settle(detail);
        // A share also reaches the report endpoint, with Type "1".
        assertTrue(lastRequest("/report/reportJoke.do").contains("\"Type\":\"1\""));

        detail.findViewById(R.id.jdetail_more).performClick();
        popup().findViewById(R.id.pmore_report_layout).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.report_laji)).setChecked(true);
        report.findViewById(R.id.basedialog_positiveButton).performClick();
        // The report goes through a service, which runServices runs before the success toast is
        // awaited.
        runServices();
        waitForToast("举报成功", 100);
        List<String> stored = StubServer.records("reportJoke");
        // The last stored report carries ReportType "1" for the option that was checked.
        assertTrue(stored.get(stored.size() - 1).contains("\"ReportType\":\"1\""));

        screen.pause().stop().destroy();
        main.resume();
        List<String> after = counts(row(feed, joke));
        // Each of the three counts rose by exactly one: comments, praises and shares.
        for (int i = 0; i < 3; i++) {
            assertEquals(Integer.parseInt(before.get(i)) + 1, Integer.parseInt(after.get(i)));
        }
    }

    @Test
    public void readingWheelTurnsEarnsARewardEachTurnAndOpensTheHelp() {
        MainActivity main = startApp().get();
        String user = CurrentUser.getInstance().getUserId();
        int coins = StubServer.balance(user);
        ActivityController<JokeDetailActivity> screen = openOldestJoke(main);
        JokeDetailActivity detail = screen.get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        List<String> reports = new ArrayList<>();
        // The target angle starts at 120 and grows by 120 per pass, capped at 360 (120, 240, 360,
        // 360, ...), until a read-time report shows up; the progress layout must stay visible
        // throughout.
        for (int angle = 120; !reports.contains("Action_ReportReadTime"); angle = Math.min(angle + 120, 360)) {
            reports.addAll(read(list, angle));
            assertEquals(View.VISIBLE, detail.findViewById(R.id.jdetail_progress_layout).getVisibility());
        }
        // After the turn the wheel has started again below 120.
        assertTrue(TaskManager.getInstance().getRewardAngle() < 120);
        // Type 2 marks the reading reward here, where the video test expected Type 1.
        waitFor("the reading reward", () -> lastRequest("/task/gainReadReward.do").contains("\"Type\":2") && StubServer.balance(user) > coins, 100);

        detail.findViewById(R.id.jdetail_progress).performClick();
        assertTrue(texts(launchNext(detail, HelpEarnCoinsActivity.class).get().getWindow().getDecorView()).contains("如何赚金币"));
        // leave closes the screen and checks the time-read report.
        leave(screen);
    }

    @Test
    public void newsDetailShowsItsBlocksAdRowRelatedNewsWheelAndShares() {
        MainActivity main = startApp().get();
        main.findViewById(R.id.home_news).performClick();
        RecyclerView news = feed(main, NewsListFragment.class);
        String title = text(news.getChildAt(0), R.id.inews_title);
        news.getChildAt(0).performClick();
        ActivityController<NewsDetailActivity> screen = launchNext(main, NewsDetailActivity.class);
        NewsDetailActivity detail = screen.get();
        settle(detail);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        // The title bar shows the first 8 characters of the news title, and the list shows the
        // full title.
        assertEquals(title.substring(0, 8), text(detail, R.id.title));
        assertEquals(title, text(list, R.id.news_title));
        assertTrue(texts(list).contains(title + "。以下为详细报道。"));
        // Child 2 holds the image block, which counts as loaded only once it holds a bitmap wider
        // than 48 px.
        ImageView image = (ImageView) list.getChildAt(2).findViewById(R.id.news_imgcontent);
        waitFor("the image block", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 48, 100);
        View ad = row(list, "广告");
        assertTrue(text(ad, R.id.inews_title).length() > 0);
        assertTrue(texts(detail.findViewById(R.id.bannerContainer)).contains("广告"));
        ad.performClick(); // this item's ad row is a download (ClickType 2)
        waitForToast("开始下载", 100);

        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View related = null;
        // Walking the children from last to first leaves related set to the lowest-index child
        // that has an image layout.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            related = list.getChildAt(i).findViewById(R.id.inews_img_layout) != null ? list.getChildAt(i) : related;
        }
        related.performClick();
        // The tap starts another NewsDetailActivity carrying the related item's title.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(text(related, R.id.inews_title), next.getStringExtra("title"));

        // The reading wheel turns on this screen too.
        waitFor("the wheel to turn", () -> TaskManager.getInstance().getRewardAngle() > 0, 100);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jdetail_progress_layout).getVisibility());
        detail.findViewById(R.id.jdetail_progress).performClick();
        launchNext(detail, HelpEarnCoinsActivity.class);

        install("com.tencent.mobileqq");
        detail.findViewById(R.id.menu).performClick();
        popup().findViewById(R.id.share_qq).performClick();
        Intent share = shadowOf(detail).peekNextStartedActivity();
        finishChild(detail, launchNext(detail, QQEntryActivity.class), share);
        // The QQ share's summary is the news title.
        assertEquals(title, Tencent.lastShareToQQ.getString("summary"));

        leave(screen);
    }

    @Test
    public void collectionListsCollectedJokesPagesToTheEndAndActsOnThem() {
        MainActivity main = startApp().get();
        main.findViewById(R.id.main_my_layout).performClick();
        main.findViewById(R.id.my_collect).performClick();
        // The first open, before anything is collected, must show this toast.
        ActivityController<CollectActivity> empty = launchNext(main, CollectActivity.class);
        waitForToast("人家现在有点忙！", 100);
        empty.pause().stop().destroy();

        // Joke 1027 is collected directly through the API, so two jokes are collected once the
        // detail screen adds another; at one joke per page that makes two pages.
        HttpUtils.sendRequest(JokeApi.collectUrl(), JokeApi.collectParams("1027", 1));
        main.findViewById(R.id.main_index_layout).performClick();
        row(feed(main, IndexFragment.class), "同桌上课睡觉的一百种姿势").performClick();
        ActivityController<JokeDetailActivity> detail = openDetail(main);
        morePopupText(detail.get());
        popup().findViewById(R.id.pmore_collect_layout).performClick();
        waitForToast("收藏成功", 100);
        detail.pause().stop().destroy();

        main.findViewById(R.id.main_my_layout).performClick();
        main.findViewById(R.id.my_collect).performClick();
        CollectActivity collection = launchNext(main, CollectActivity.class).get();
        settle(collection);
        RecyclerView list = (RecyclerView) collection.findViewById(R.id.collect_recycleview);
        // The list holds one joke plus one other item.
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(0)).contains("同桌上课睡觉的一百种姿势"));
        // a page a joke: two swipes before the server answers ask twice for page 2, added once
        StubServer.holding(() -> {
            swipeUp(list);
            swipeUp(list);
        });
        settle(collection);
        // Two requests for page 2 added only one joke.
        assertEquals(2 + 1, list.getAdapter().getItemCount());
        swipeUp(list);
        waitForToast("我也是有底线的！", 100);
        // A third page request brings the end toast.
        assertTrue(lastRequest("/user/myCollect.do").contains("\"PageNo\":3"));

        List<String> before = counts(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("点赞成功", 100);
        list.getChildAt(0).findViewById(R.id.ijoke_commentcount_layout).performClick();
        write("i6 收藏里评论");
        waitForToast("提交成功", 100);
        install("com.tencent.mobileqq");
        list.getChildAt(0).findViewById(R.id.ijoke_sharecount_layout).performClick();
        popup().findViewById(R.id.share_qq).performClick();
        Intent share = shadowOf(collection).peekNextStartedActivity();
        finishChild(collection, launchNext(collection, QQEntryActivity.class), share);
        waitForToast("分享成功", 100);
        List<String> after = counts(list.getChildAt(0));
        for (int i = 0; i < 3; i++) {
            assertEquals(Integer.parseInt(before.get(i)) + 1, Integer.parseInt(after.get(i)));
        }

        list.getChildAt(0).performClick();
        JokeDetailActivity opened = launchNext(collection, JokeDetailActivity.class).get();
        // The first row is the joke collected through the screen, and it is passed to the detail
        // as a serializable Joke under "jokeid".
        assertEquals("1028", ((Joke) opened.getIntent().getSerializableExtra("jokeid")).jid);
        settle(opened);
    }

    @Test
    public void aDetailOpenedWithoutItsItemCloses() {
        // Built without an intent's extras, each detail screen finishes itself during create.
        ActivityController<JokeDetailActivity> joke = Robolectric.buildActivity(JokeDetailActivity.class).create();
        assertTrue(joke.get().isFinishing());
        joke.destroy();
        ActivityController<NewsDetailActivity> news = Robolectric.buildActivity(NewsDetailActivity.class).create();
        assertTrue(news.get().isFinishing());
        news.destroy();
    }

    // ---- helpers

    /** The jokes tab, its next page, then the oldest joke (two pages of comments). */
    private static ActivityController<JokeDetailActivity> openOldestJoke(MainActivity main) {
        main.findViewById(R.id.home_joke).performClick();
        RecyclerView feed = feed(main, HomeJokeFragment.class);
        int first = feed.getAdapter().getItemCount();
        swipeToEnd(feed);
        waitFor("the next page", () -> feed.getAdapter().getItemCount() > first, 100);
        row(feed, "老师：“你为什么迟到？”").performClick();
        return openDetail(main);
    }

    /** Reads on, moving the list now and then as a reader does, until the wheel is at the angle or a turn is reported. */
    private static List<String> read(RecyclerView list, int angle) {
        List<String> reports = new ArrayList<>();
        // One-element arrays let the lambda change these values from one poll to the next.
        long[] nextMove = {0};
        int[] step = {60};
        waitFor("the wheel at " + angle, () -> {
            // Every 2 s the list scrolls 60 px, alternating direction, so it moves back and forth
            // without drifting.
            if (System.currentTimeMillis() > nextMove[0]) {
                list.scrollBy(0, step[0]);
                step[0] = -step[0];
                nextMove[0] = System.currentTimeMillis() + 2000;
            }
            reports.addAll(runServices());
            // The wait stops at the target angle or on the read-time report, whichever comes
            // first, because a turn starts the angle again.
            return TaskManager.getInstance().getRewardAngle() >= angle || reports.contains("Action_ReportReadTime");
        }, 100);
        return reports;
    }

    /** Leaves a detail screen, which reports the time read. */
    private static void leave(ActivityController<? extends BaseActivity> screen) {
        screen.pause().stop().destroy();
        assertTrue(runServices().contains("Action_ReportOpenTime"));
        waitFor("the time read", () -> lastRequest("/task/reportOpenTime.do").contains("\"Type\":1"), 100);
    }

    private static RecyclerView feed(MainActivity main, Class<? extends Fragment> page) {
        // Only the MainActivity's fragments are searched, and the first instance of the class
        // wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.index_recycleview);
                // The wait lasts until the adapter has more than 3 items and more than one child
                // is laid out.
                waitFor("the feed", () -> list.getAdapter().getItemCount() > 3 && list.getChildCount() > 1, 100);
                return list;
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static View row(RecyclerView list, String text) {
        // Each position is scrolled to in turn, and idle binds its rows. The first visible child
        // with the text is returned, which may sit near position p rather than at it.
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

    private static ActivityController<JokeDetailActivity> openDetail(MainActivity main) {
        ActivityController<JokeDetailActivity> detail = launchNext(main, JokeDetailActivity.class);
        settle(detail.get());
        return detail;
    }

    /** A user's upward swipe over the list; returns when the list is still again. */
    private static void swipeUp(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        // The drag starts in the middle at 80% of the height, moves up 40 px every 20 ms five
        // times, and lifts 200 px above its start at 120 ms.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 200, 0));
        waitFor("the list to settle", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 50);
    }

    /** Swipes until the last row shows (the swipe that reaches it asks for the next page). */
    private static void swipeToEnd(RecyclerView list) {
        // At least one swipe is made; the loop stops when the last visible position is the
        // adapter's last item.
        do {
            swipeUp(list);
        } while (((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() + 1 < list.getAdapter().getItemCount());
    }

    private static String morePopupText(JokeDetailActivity detail) {
        detail.findViewById(R.id.jdetail_more).performClick();
        return ((TextView) popup().findViewById(R.id.pmore_collect_text)).getText().toString();
    }

    private static View popup() {
        // idle first, so a popup posted by the last tap is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void write(String text) {
        ((EditText) popup().findViewById(R.id.jdetail_edittext)).append(text);
        popup().findViewById(R.id.jdetail_sunmit).performClick();
    }

    /** Comment, praise and share counts of a feed row. */
    private static List<String> counts(View row) {
        return Arrays.asList(text(row, R.id.ijoke_commentcount), text(row, R.id.ijoke_praisecount), text(row, R.id.ijoke_sharecount));
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }
}
