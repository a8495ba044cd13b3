package com.galmevik.duanzi.view;

import static com.galmevik.duanzi.view.JokeDetailTest.counts;
import static com.galmevik.duanzi.view.JokeDetailTest.feed;
import static com.galmevik.duanzi.view.JokeDetailTest.launch;
import static com.galmevik.duanzi.view.JokeDetailTest.openDetail;
import static com.galmevik.duanzi.view.JokeDetailTest.popup;
import static com.galmevik.duanzi.view.JokeDetailTest.qq;
import static com.galmevik.duanzi.view.JokeDetailTest.row;
import static com.galmevik.duanzi.view.JokeDetailTest.runServices;
import static com.galmevik.duanzi.view.JokeDetailTest.settle;
import static com.galmevik.duanzi.view.JokeDetailTest.swipeUp;
import static com.galmevik.duanzi.view.JokeDetailTest.texts;
import static com.galmevik.duanzi.view.JokeDetailTest.waitForToast;
import static com.galmevik.duanzi.view.JokeDetailTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubserver.StubServer;

/** News detail from the news tab, and the collection from the My tab. */
public class NewsCollectTest extends AppTestCase {

    @Test
    public void newsDetailShowsItsBlocksAdRowRelatedNewsWheelAndShares() {
        ActivityController<MainActivity> main = startApp();
        main.get().findViewById(R.id.home_news).performClick();
        RecyclerView news = feed(main.get(), NewsListFragment.class);
        String title = ((TextView) news.getChildAt(0).findViewById(R.id.inews_title)).getText().toString();
        news.getChildAt(0).performClick();
        ActivityController<NewsDetailActivity> screen = launch(main.get(), NewsDetailActivity.class);
        NewsDetailActivity detail = screen.get();
        settle(detail);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.jdetail_list);
        assertEquals(title.substring(0, 8), ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals(title, ((TextView) list.findViewById(R.id.news_title)).getText().toString());
        assertTrue(texts(list.getChildAt(0)).contains("2024-05-01"));
        assertTrue(texts(list).contains(title + "。以下为详细报道。"));
        ImageView image = (ImageView) list.getChildAt(2).findViewById(R.id.news_imgcontent);
        waitFor("the image block", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 48, 100);
        View ad = row(list, "广告");
        assertTrue(((TextView) ad.findViewById(R.id.inews_title)).getText().length() > 0);
        assertTrue(texts(detail.findViewById(R.id.bannerContainer)).contains("广告"));

        runServices();
        ad.performClick();
        assertTrue(runServices().contains("Action_ReportAd"));
        assertEquals(WebViewActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View related = null;
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (list.getChildAt(i).findViewById(R.id.inews_img_layout) != null) {
                related = list.getChildAt(i);
            }
        }
        String relatedTitle = ((TextView) related.findViewById(R.id.inews_title)).getText().toString();
        related.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(relatedTitle, next.getStringExtra("title"));
        assertTrue(!next.getStringExtra("nid").equals(detail.getIntent().getStringExtra("nid")));

        waitFor("the wheel to turn", () -> TaskManager.getInstance().getRewardAngle() > 0, 100);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jdetail_progress_layout).getVisibility());
        detail.findViewById(R.id.jdetail_progress).performClick();
        assertEquals(HelpEarnCoinsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq());
        detail.findViewById(R.id.menu).performClick();
        popup().findViewById(R.id.share_qq).performClick();
        Intent share = shadowOf(detail).peekNextStartedActivity();
        finishChild(detail, launch(detail, QQEntryActivity.class), share);
        assertEquals(title, Tencent.lastShareToQQ.getString("summary"));

        screen.pause().stop().destroy();
        assertTrue(runServices().contains("Action_ReportOpenTime"));
        waitFor("the time read", () -> JokeDetailTest.last("/task/reportOpenTime.do").contains("\"Type\":1"), 100);
    }

    @Test
    public void collectionListsCollectedJokesPagesToTheEndAndActsOnThem() {
        ActivityController<MainActivity> main = startApp();
        main.get().findViewById(R.id.main_my_layout).performClick();
        main.get().findViewById(R.id.my_collect).performClick();
        ActivityController<CollectActivity> empty = launch(main.get(), CollectActivity.class);
        waitForToast("人家现在有点忙！");
        empty.pause().stop().destroy();

        main.get().findViewById(R.id.main_index_layout).performClick();
        RecyclerView feed = feed(main.get(), IndexFragment.class);
        for (String joke : new String[]{"同桌上课睡觉的一百种姿势", "朋友说他戒烟成功了"}) {
            row(feed, joke).performClick();
            ActivityController<JokeDetailActivity> detail = openDetail(main.get());
            detail.get().findViewById(R.id.jdetail_more).performClick();
            popup().findViewById(R.id.pmore_collect_layout).performClick();
            waitForToast("收藏成功");
            detail.pause().stop().destroy();
        }

        main.get().findViewById(R.id.main_my_layout).performClick();
        main.get().findViewById(R.id.my_collect).performClick();
        CollectActivity collection = launch(main.get(), CollectActivity.class).get();
        RecyclerView list = (RecyclerView) collection.findViewById(R.id.collect_recycleview);
        settle(collection);
        assertEquals(2 + 1, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(0)).contains("朋友说他戒烟成功了"));
        swipeUp(list);
        waitForToast("我也是有底线的！");
        assertTrue(JokeDetailTest.last("/user/myCollect.do").contains("\"PageNo\":2"));

        List<String> before = counts(list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.ijoke_praisecount_layout).performClick();
        waitForToast("点赞成功");
        list.getChildAt(0).findViewById(R.id.ijoke_commentcount_layout).performClick();
        write("i6 收藏里评论");
        waitForToast("提交成功");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq());
        list.getChildAt(0).findViewById(R.id.ijoke_sharecount_layout).performClick();
        popup().findViewById(R.id.share_qq).performClick();
        Intent share = shadowOf(collection).peekNextStartedActivity();
        finishChild(collection, launch(collection, QQEntryActivity.class), share);
        waitForToast("分享成功");
        List<String> after = counts(list.getChildAt(0));
        for (int i = 0; i < 3; i++) {
            assertEquals(Integer.parseInt(before.get(i)) + 1, Integer.parseInt(after.get(i)));
        }

        list.getChildAt(1).performClick();
        Intent open = shadowOf(collection).getNextStartedActivity();
        assertEquals(JokeDetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(((Joke) open.getSerializableExtra("jokeid")).text.startsWith("同桌上课睡觉"));
    }
}
