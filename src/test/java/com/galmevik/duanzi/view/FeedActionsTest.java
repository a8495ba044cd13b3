/*
 * Drives the app's home screen under Robolectric and checks what tapping the rows of its feeds
 * does: liking, commenting, sharing, opening details, and showing and tapping ads. Each test
 * starts the main activity, switches to a feed tab, takes that tab's RecyclerView and clicks views
 * inside its rows. It then checks toasts, the counts shown in rows, started intents and what the
 * stub server received. Counts of requests and records are taken before an action, so each
 * assertion looks only at what that action added. A share stores the intent it started in the
 * static lastLaunch, and the next finishChild call answers that launch, so every share is followed
 * by its answer before the next share begins.
 */
package com.galmevik.duanzi.view;

import static com.galmevik.duanzi.view.HomeFeedsTest.frames;
import static com.galmevik.duanzi.view.HomeFeedsTest.rows;
import static com.galmevik.duanzi.view.HomeFeedsTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.view.adapter.NewsListAdapter;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** What a user does with the rows of the home feeds: comment, like, share, details, ads. */
public class FeedActionsTest extends AppTestCase {

    @Test
    public void likeOnceAndCommentOnAJoke() throws Exception {
        MainActivity main = startApp().get();
        // Opening the video tab first loads that feed while the joke still has its old like count;
        // the end of this test goes back to that stale feed.
        main.findViewById(R.id.home_video).performClick();
        rows(main, 2);
        main.findViewById(R.id.home_index).performClick();
        RecyclerView index = rows(main, 0);
        View row = index.getLayoutManager().findViewByPosition(0);
        // The count is read before the tap so the expected value is derived from it: a row showing
        // 12 must show 13 after a like.
        int praises = count(row, R.id.ijoke_praisecount);
        row.findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("点赞成功", 50);
        // The view at position 0 is looked up again so the assertion reads the row as it is laid
        // out now, not the earlier reference.
        row = index.getLayoutManager().findViewByPosition(0);
        assertEquals(praises + 1, count(row, R.id.ijoke_praisecount));
        // A like reports the joke id with Type 2; assertShareReported expects Type 1 for a share.
        assertTrue(lastRequest("/report/reportJoke.do").contains("\"Jid\":\"1028\",\"Type\":\"2\""));
        // The request count is kept so the check below shows that the second tap is refused in the
        // app itself, with a toast and no request.
        final int reports = StubServer.requests("/report/reportJoke.do").size();
        row.findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("已经赞过了", 50);
        assertEquals(reports, StubServer.requests("/report/reportJoke.do").size());
        // the video feed, loaded before the like, learns it from the server's reply
        main.findViewById(R.id.home_video).performClick();
        RecyclerView video = rows(main, 2);
        video.getLayoutManager().findViewByPosition(0).findViewById(R.id.ijoke_praisecount_layout).performClick();
        // The video feed does not know about the like, so this tap does reach the server (the
        // count grows), and the refusal toast follows the server's reply; the row keeps the old
        // count.
        waitFor("the server's refusal", () -> StubServer.requests("/report/reportJoke.do").size() > reports, 50);
        waitForToast("已经赞过了", 50);
        assertEquals(praises, count(video.getLayoutManager().findViewByPosition(0), R.id.ijoke_praisecount));

        main.findViewById(R.id.home_index).performClick();
        index = rows(main, 0);
        row = index.getLayoutManager().findViewByPosition(0);
        int comments = count(row, R.id.ijoke_commentcount);
        comment(row, "同桌这个姿势我也试过");
        waitForToast("提交成功", 50);
        assertEquals(comments + 1, count(index.getLayoutManager().findViewByPosition(0), R.id.ijoke_commentcount));
        // The comment request body is parsed as JSON; row 0 of the index feed holds joke 1028.
        JSONObject sent = new JSONObject(lastRequest("/joke/publishComment.do"));
        assertEquals("1028", sent.getString("Jid"));
        assertEquals("同桌这个姿势我也试过", sent.getString("Content"));
    }

    @Test
    public void aCompletedShareIsReportedForTheJokeShared() throws Exception {
        install("com.tencent.mobileqq");
        installWeChat();
        MainActivity main = startApp().get();
        main.findViewById(R.id.home_joke).performClick();
        RecyclerView jokes = rows(main, 3);
        int shares = count(jokes.getLayoutManager().findViewByPosition(0), R.id.ijoke_sharecount);
        share(jokes, 0, R.id.share_qq);
        // The share only completes once the QQ entry screen it started is launched and finished
        // back into main, using the intent that share stored.
        finishChild(main, launchNext(main, QQEntryActivity.class), lastLaunch);
        // The rows used map to jokes as follows: jokes feed row 0 is 1027, video row 1 is 1026,
        // index row 0 is 1028 and index row 2 is 1026.
        assertShareReported("1027");
        assertEquals(shares + 1, count(jokes.getLayoutManager().findViewByPosition(0), R.id.ijoke_sharecount));

        main.findViewById(R.id.home_video).performClick();
        RecyclerView video = rows(main, 2);
        share(video, 1, R.id.share_zone);
        finishChild(main, launchNext(main, QQEntryActivity.class), lastLaunch);
        assertShareReported("1026");

        main.findViewById(R.id.home_index).performClick();
        RecyclerView index = rows(main, 0);
        share(index, 0, R.id.share_wx);
        // An ERR_OK response stands for a WeChat share that went through, so it must be reported
        // just like the QQ shares.
        answerWechat(main, BaseResp.ErrCode.ERR_OK);
        assertShareReported("1028");
        share(index, 2, R.id.share_quan);
        answerWechat(main, BaseResp.ErrCode.ERR_OK);
        assertShareReported("1026");
    }

    @Test
    public void detailsOpenFromAJokesRowOrImageAndFromANewsRow() {
        MainActivity main = startApp().get();
        RecyclerView index = rows(main, 0);
        // Tapping the body of row 1 opens the joke detail screen and passes the whole Joke,
        // serialized, under the extra "jokeid".
        index.getLayoutManager().findViewByPosition(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(JokeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1027", ((Joke) detail.getSerializableExtra("jokeid")).jid);
        index.getLayoutManager().findViewByPosition(0).findViewById(R.id.ijoke_img1).performClick();
        // Unlike the row tap, the image tap's screen is actually launched, so its views can be
        // searched for the joke's text.
        ActivityController<JokeDetailActivity> shown = launchNext(main, JokeDetailActivity.class);
        assertEquals("1028", ((Joke) shown.getIntent().getSerializableExtra("jokeid")).jid);
        assertTrue(texts(shown.get().getWindow().getDecorView()).contains("同桌上课睡觉的一百种姿势"));
        // The detail screen settles and is then torn down, so it is gone before the news tab is
        // checked.
        settle(shown.get());
        shown.pause().stop().destroy();

        main.findViewById(R.id.home_news).performClick();
        RecyclerView news = rows(main, 1);
        // The title is read from the row before the tap, so the "title" extra must equal what the
        // row displayed.
        String title = rowText(news, 0);
        news.getLayoutManager().findViewByPosition(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3012", open.getStringExtra("nid"));
        assertEquals(title, open.getStringExtra("title"));
    }

    @Test
    public void adRowsAreReportedAndRouteByClickTypeAndNativeAdsFillEveryFifthRow() throws Exception {
        MainActivity main = startApp().get();
        final RecyclerView index = rows(main, 0);
        // the ad SDK's ads: one in the fifth row; closed, it leaves the list
        View fifth = row(index, 5);
        assertEquals(View.VISIBLE, fifth.findViewById(R.id.ad_layout).getVisibility());
        NativeExpressADView sdkAd = (NativeExpressADView) ((ViewGroup) fifth.findViewById(R.id.ad_container)).getChildAt(0);
        // The SDK view's second child is tapped as the ad's close control; once frames have run,
        // the ad layout of row 5 must be gone.
        sdkAd.getChildAt(1).performClick();
        frames(50);
        assertEquals(View.GONE, row(index, 5).findViewById(R.id.ad_layout).getVisibility());

        // the server's ad rows, one a page: each shown is reported, a tap routes by its ClickType and is reported
        String[][] ads = {{"精品小游戏", "A1", "PL1", AdDetailActivity.class.getName()}, {"下载小游戏", "A2", "PL1", "开始下载"},
                {"精彩视频广告", "A3", "PL2", AdVideoLandscapeActivity.class.getName()}, {"限时活动", "A4", "PL2", WebViewActivity.class.getName()}};
        // Each entry in ads holds the title, the ad id, the place id, and the outcome of a tap: a
        // screen class name, or toast text for the download ad.
        for (int page = 0; page < 4; page++) {
            if (page > 0) {
                // Pages after the first are loaded by scrolling to the end and waiting until the
                // adapter has at least 5 more items.
                int count = index.getAdapter().getItemCount();
                HomeFeedsTest.scrollToEnd(index);
                waitFor("page " + page, HomeFeedsTest.itemCount(index, count + 5), 50);
            }
            int shows = StubServer.records("reportAd").size(), places = StubServer.records("reportAdPlace").size();
            // The server's ad rows sit nine rows apart: positions 3, 12, 21 and 30 for pages 0 to
            // 3.
            View adRow = row(index, page * 9 + 3);
            String[] ad = ads[page];
            assertEquals(ad[0], ((TextView) adRow.findViewById(R.id.iad_title)).getText().toString());
            runServices();
            // Type 4 is checked after the row is shown and Type 1 after the tap, and both the ad
            // report and the place report must carry the same type.
            waitRecord("reportAd", shows, "\"Type\":4,\"AdId\":\"" + ad[1] + "\"");
            waitRecord("reportAdPlace", places, "\"PlaceId\":\"" + ad[2] + "\",\"Type\":4");

            adRow.findViewById(R.id.iad_img).performClick();
            frames(50);
            // A dot tells a class name apart from toast text, because the download entry's outcome
            // has none.
            if (ad[3].contains(".")) {
                assertEquals(ad[3], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertEquals(ad[3], ShadowToast.getTextOfLatestToast());
            }
            runServices();
            waitRecord("reportAd", shows, "\"Type\":1,\"AdId\":\"" + ad[1] + "\"");
            waitRecord("reportAdPlace", places, "\"PlaceId\":\"" + ad[2] + "\",\"Type\":1");
        }
        // After the server's pages load, row 10, the next fifth row, still holds the SDK's ad
        // layout.
        assertEquals(View.VISIBLE, row(index, 10).findViewById(R.id.ad_layout).getVisibility());

        // the news feed with two of the SDK's ads loaded: the fifth row shows the second
        main.findViewById(R.id.home_news).performClick();
        RecyclerView news = rows(main, 1);
        // The tag follows FragmentPagerAdapter's naming for page 1 of the home view pager; that
        // fragment serves as the listener the hand-made ad views need.
        NativeExpressAD.NativeExpressADListener page = (NativeExpressAD.NativeExpressADListener) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_viewpager + ":1");
        // A separate adapter is built and given two ad views directly, so the test knows how many
        // ads are loaded; binding position 5 by hand checks that row.
        NewsListAdapter twoAds = new NewsListAdapter(main, AdConfig.getInstance().extraAds.newsList);
        twoAds.addAds(new ArrayList<>(Arrays.asList(new NativeExpressADView(main, page), new NativeExpressADView(main, page))));
        RecyclerView.ViewHolder fifthNews = twoAds.onCreateViewHolder(news, twoAds.getItemViewType(5));
        twoAds.onBindViewHolder(fifthNews, 5);
        assertEquals(View.VISIBLE, fifthNews.itemView.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void aCommentInputOpenedJustBeforeTheScreenClosesLeavesNoFailingTimer() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        main.findViewById(R.id.home_joke).performClick();
        RecyclerView jokes = rows(main, 3);
        settle(main);
        // The default uncaught-exception handler is swapped so that an exception from any thread
        // after the screen closes is collected, such as one from a timer that the comment input
        // started.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            row(jokes, 0).findViewById(R.id.ijoke_commentcount_layout).performClick();
            controller.pause().stop().destroy();
            // The sleep gives such a pending timer time to fire before the handler is restored.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the list's text puts any collected exceptions into the failure message.
        assertEquals("[]", failures.toString());
    }

    @Test
    public void aRecycledAdRowReportsOneShowForTheAdItShowsNowEachTimeItIsAttached() {
        MainActivity main = startApp().get();
        // On the index feed, the view of the ad row at position 3 (ad A1) is expected to come back
        // at position 12 showing A2; on the news feed, the row at 2 comes back at 9 showing A3.
        scrollAdRowAwayAndBack(main, R.id.home_index, 0, 3, "A1", 12, "A2");
        scrollAdRowAwayAndBack(main, R.id.home_news, 1, 2, "A1", 9, "A3");
    }

    @Test
    public void aCommentWhileSignedOutAsksToSignIn() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The app starts with no active network, leaving it signed out as this test expects; the
        // network is restored afterwards so being offline is not what blocks the comment.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = startApp().get();
        shadowOf(network).setActiveNetworkInfo(online);
        main.findViewById(R.id.home_video).performClick();
        RecyclerView video = rows(main, 2);
        int comments = StubServer.requests("/joke/publishComment.do").size();
        comment(video.getLayoutManager().findViewByPosition(0), "还没登录");
        waitForToast("请先登录", 50);
        // Half a second of real time passes before the check, so a late request would still be
        // counted.
        final long end = System.currentTimeMillis() + 500;
        waitFor("a moment", () -> System.currentTimeMillis() > end);
        assertEquals(comments, StubServer.requests("/joke/publishComment.do").size());
    }

    @Test
    public void emptyAndBlankCommentsAndUnfinishedSharesAreRefused() throws Exception {
        install("com.tencent.mobileqq");
        installWeChat();
        MainActivity main = startApp().get();
        main.findViewById(R.id.home_joke).performClick();
        RecyclerView jokes = rows(main, 3);
        View row = jokes.getLayoutManager().findViewByPosition(0);
        int comments = count(row, R.id.ijoke_commentcount);
        int sent = StubServer.requests("/joke/publishComment.do").size();
        // After an empty submit the popup must no longer be showing.
        comment(row, "");
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        comment(row, "   ");
        waitForToast("内容不能为空", 50);
        // Across the empty and the blank try, exactly one request reaches the server, and the
        // row's comment count stays the same.
        assertEquals(sent + 1, StubServer.requests("/joke/publishComment.do").size());
        assertEquals(comments, count(jokes.getLayoutManager().findViewByPosition(0), R.id.ijoke_commentcount));

        int reports = StubServer.requests("/report/reportJoke.do").size();
        // The next QQ share ends cancelled and the WeChat share is answered with a user cancel;
        // only the third share (jokes row 1, joke 1025) may be reported, so the count grows by
        // one.
        Tencent.cancelNext = true;
        share(jokes, 0, R.id.share_qq);
        finishChild(main, launchNext(main, QQEntryActivity.class), lastLaunch);
        share(jokes, 0, R.id.share_wx);
        answerWechat(main, BaseResp.ErrCode.ERR_USER_CANCEL);
        share(jokes, 1, R.id.share_qq);
        finishChild(main, launchNext(main, QQEntryActivity.class), lastLaunch);
        assertShareReported("1025");
        assertEquals(reports + 1, StubServer.requests("/report/reportJoke.do").size());
    }

    /**
     * Holds only the intent started by the latest share; it is static because the static helpers
     * set it and read it.
     */
    private static Intent lastLaunch;

    private static View row(RecyclerView list, int position) {
        // Row 0's text is read before scrolling. Then 50 frames run so layout happens;
        // findViewByPosition returns null if the row is still not laid out.
        rowText(list, 0);
        list.scrollToPosition(position);
        frames(50);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static int count(View row, int id) {
        // The row's TextView text is parsed as a whole number, so text that is not digits throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) row.findViewById(id)).getText().toString());
    }

    private static void comment(View row, String text) {
        row.findViewById(R.id.ijoke_commentcount_layout).performClick();
        // The input is taken from the latest popup window, which relies on the tap above having
        // just opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.jdetail_edittext)).setText(text);
        popup.getContentView().findViewById(R.id.jdetail_sunmit).performClick();
    }

    /** Taps a row's share button, then a target in the share menu; remembers the screen it starts. */
    private static void share(RecyclerView list, int position, int target) {
        row(list, position).findViewById(R.id.ijoke_sharecount_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(target).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so launchNext can still take it
        // afterwards.
        lastLaunch = shadowOf((Activity) list.getContext()).peekNextStartedActivity();
    }

    private static void assertShareReported(String jid) throws Exception {
        // The app shows this same toast when a share is reported; Type 1 in the report marks a
        // share.
        waitForToast("点赞成功", 50);
        JSONObject report = new JSONObject(lastRequest("/report/reportJoke.do"));
        assertEquals(jid, report.getString("Jid"));
        assertEquals("1", report.getString("Type"));
        // Clearing toasts keeps the next waitForToast from matching this one.
        ShadowToast.reset();
    }

    /** WeChat's answer to the share request the screen sent last. */
    private static void answerWechat(MainActivity main, int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // weChatAnswers delivers the response, and finishChild closes it back into main as the
        // answer to the launch that share stored.
        finishChild(main, weChatAnswers(main, resp), lastLaunch);
    }

    /** Loads a feed's next page; the row of the first page's ad comes back for the next page's ad, then for the first again. */
    private static void scrollAdRowAwayAndBack(MainActivity main, int tab, int page, int first, String firstAd, int next, String nextAd) {
        main.findViewById(tab).performClick();
        RecyclerView list = rows(main, page);
        // The next page is loaded first, so the list has enough rows for the first ad row to
        // scroll off screen and be reused.
        int count = list.getAdapter().getItemCount();
        HomeFeedsTest.scrollToEnd(list);
        waitFor("the next page", HomeFeedsTest.itemCount(list, count + 5), 50);
        scrollTo(list, first);
        View adRow = list.getLayoutManager().findViewByPosition(first);
        // The show reports queued so far are run before counting, so only shows caused by the
        // scrolling below are compared.
        runServices();
        int shows = StubServer.records("reportAd").size();

        scrollTo(list, next);
        // assertSame proves the same view object was recycled; it must report exactly one show,
        // for the ad it now displays.
        assertSame(adRow, list.getLayoutManager().findViewByPosition(next));
        assertEquals(Arrays.asList(nextAd), shownAds(shows));
        scrollTo(list, first);
        assertSame(adRow, list.getLayoutManager().findViewByPosition(first));
        // Returning to the first position adds one more show, for the first ad, after the first
        // one.
        assertEquals(Arrays.asList(nextAd, firstAd), shownAds(shows));
    }

    /** Scrolls the list a little at a time, as a finger does, until the given row is on screen; rows that leave go back to be used again. */
    private static void scrollTo(RecyclerView list, int position) {
        // The direction comes from comparing the target with the adapter position of the first
        // visible child; each 50-pixel step is followed by 16 frames so rows are laid out and
        // recycled.
        int step = position > list.getChildAdapterPosition(list.getChildAt(0)) ? 50 : -50;
        while (list.getLayoutManager().findViewByPosition(position) == null) {
            list.scrollBy(0, step);
            frames(16);
        }
    }

    /** Runs the reports started so far; the ads whose shows the server got after its first `from` ad reports. */
    private static List<String> shownAds(int from) {
        // Reports still queued are run first so that they reach the server; the regular expression
        // keeps only the AdId value of each show (Type 4) record.
        runServices();
        List<String> all = StubServer.records("reportAd");
        return all.subList(from, all.size()).stream().filter(record -> record.contains("\"Type\":4"))
                .map(record -> record.replaceAll(".*\"AdId\":\"([^\"]*)\".*", "$1")).collect(Collectors.toList());
    }

    /** Waits for a record, made after the first `from` ones, holding the given JSON text. */
    private static void waitRecord(String kind, int from, String part) {
        // Records are fetched again on each poll, and only those after the first `from` are
        // searched for the text.
        waitFor(kind + " " + part, () -> StubServer.records(kind).subList(from, StubServer.records(kind).size())
                .stream().anyMatch(record -> record.contains(part)), 50);
    }
}
