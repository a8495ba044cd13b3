/*
 * Robolectric tests of the ad rows in the home and news feeds, run against the stub server. The
 * tests pick a row by its ad's clickType and radioType, tap it, and follow what it opens: the ad
 * page, a landscape or portrait video ad, or a direct app download. adRow scrolls a feed, loading
 * pages, until AdConfig lists a matching ad. installed() catches the installer Intent a finished
 * download fires. lastRecord reads what the server last recorded after runServices has sent the
 * reports.
 */
package com.galmevik.duanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.helper.DownloadHelper;
import com.galmevik.duanzi.model.AdInfo;
import com.galmevik.duanzi.model.AdPlaceInfo;
import com.galmevik.duanzi.util.PageRouter;
import com.galmevik.duanzi.view.AdDetailActivity;
import com.galmevik.duanzi.view.AdVideoLandscapeActivity;
import com.galmevik.duanzi.view.AdVideoPortraitActivity;
import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.adapter.FeedAdapter;
import com.galmevik.duanzi.view.adapter.NewsListAdapter;
import com.galmevik.duanzi.view.widget.JokeVideoPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerManager;
import stubserver.StubServer;

/** Ad rows of the home and news feeds: the ad page, video ads and app downloads. */
public class AdsTest extends AppTestCase {
    /**
     * The MIME type carried by the installer Intent; installed() and the failed-download test both
     * match on it.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * The application whose shadow records the activities, services and notifications that the
     * tests drain.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adPageShowsTheAppThenDownloadsReportsAndInstallsIt() throws Exception {
        MainActivity main = startApp().get();
        // In the home feed, the row with clickType 1 and radioType 1 opens the ad detail page when
        // its image is tapped.
        adRow(feed(main, FeedAdapter.class), 1, 1).findViewById(R.id.iad_img).performClick();
        final AdDetailActivity page = launchNext(main, AdDetailActivity.class).get();
        final TextView button = (TextView) page.findViewById(R.id.ifindad_download);
        final ImageView icon = (ImageView) page.findViewById(R.id.ifindad_icon);
        // The first child of the picture container is the strip; exactly one picture is expected
        // in it.
        final ViewGroup strip = (ViewGroup) ((ViewGroup) page.findViewById(R.id.addetail_prts)).getChildAt(0);
        waitForImage(icon, 64);
        assertEquals("精品小游戏", text(page, R.id.ifindad_title));
        assertEquals("3.35KB", text(page, R.id.ifindad_size));
        assertEquals("点击查看详情", text(page, R.id.ifindad_desc));
        assertEquals("一款轻松的休闲小游戏，闲暇时玩一局。", text(page, R.id.addetail_introduce));
        assertEquals(1, strip.getChildCount());
        assertEquals("下载", button.getText().toString());

        // Captures every text the button shows after the tap, in order, to check the progress and
        // final label together.
        final List<String> shown = new ArrayList<>();
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        button.performClick();
        File apk = installed();
        // The exact list shows that the button went from 100% straight to 安装 and showed no other
        // label.
        assertEquals("[100%, 安装]", shown.toString());
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.game.apk", apk.getName());
        assertEquals(new File("stubs/server/media/game.apk").length(), apk.length());
        // No ".temp" file is left beside the finished APK.
        assertFalse(new File(apk.getPath() + ".temp").exists());
        // Reports are only sent once runServices runs the ReportService intents; before that the
        // server has no record.
        runServices();
        JSONObject report = lastRecord("reportAd");
        // Joining id and type into one string makes a failure message show both.
        assertEquals("A1 2", report.getString("AdId") + " " + report.getInt("Type"));
    }

    @Test
    public void installedAppIsOpenedAndAdPageErrorsAreShown() throws Exception {
        // A package plus a launcher activity for it makes the game count as installed and
        // launchable, so the page offers 打开 and not 下载.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        ComponentName launcher = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        MainActivity main = startApp().get();
        adRow(feed(main, FeedAdapter.class), 1, 1).findViewById(R.id.iad_img).performClick();
        AdDetailActivity page = launchNext(main, AdDetailActivity.class).get();
        final TextView button = (TextView) page.findViewById(R.id.ifindad_download);
        waitFor("the open button", new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().equals("打开");
            }
        });
        button.performClick();
        // The tap starts the game's own launcher activity.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        // an ad without a package file; an ad the server no longer has
        PageRouter.openPage(main, AdDetailActivity.TAG, "A4");
        // Ad A4 has info on the server but no package file.
        AdDetailActivity noFile = launchNext(main, AdDetailActivity.class).get();
        final TextView title = (TextView) noFile.findViewById(R.id.ifindad_title);
        waitFor("the ad info", new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().toString().equals("限时活动");
            }
        });
        noFile.findViewById(R.id.ifindad_download).performClick();
        // Idling the main looper lets the posted error toast appear before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("下载错误", ShadowToast.getTextOfLatestToast());
        // A404 is an id the stub server answers with an error.
        PageRouter.openPage(main, AdDetailActivity.TAG, "A404");
        AdDetailActivity gone = launchNext(main, AdDetailActivity.class).get();
        waitFor("the server's error", new Callable<Boolean>() {
            public Boolean call() {
                return "广告不存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        gone.findViewById(R.id.ifindad_download).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the error the title stays empty, and tapping download only repeats the server's
        // message.
        assertEquals("", text(gone, R.id.ifindad_title));
        assertEquals("广告不存在", ShadowToast.getTextOfLatestToast());
        // a reply without the ad's fields keeps its pictures and leaves the fields empty
        AdInfo bare = new AdInfo(new JSONObject("{\"ImageList\":[{\"Image\":\"p1.png\"}]}"));
        // A null field would print "null", so this match requires the picture list and three
        // fields that are each an empty string.
        assertEquals("[p1.png]", bare.imageUrls + bare.title + bare.fileName + bare.packageName);
    }

    @Test
    public void landscapeVideoAdPlaysShowsTheEndCardAndDownloads() {
        // Sets an active Wi-Fi network before the video ad opens; playToTheEnd then expects the
        // player to be preparing.
        onWifi();
        MainActivity main = startApp().get();
        adRow(feed(main, FeedAdapter.class), 3, 1).findViewById(R.id.iad_img).performClick();
        AdVideoLandscapeActivity ad = launchNext(main, AdVideoLandscapeActivity.class).get();
        JokeVideoPlayer player = (JokeVideoPlayer) ad.findViewById(R.id.video_view);
        // A touch-down on the video surface starts the app download, which installed() then
        // catches.
        player.findViewById(R.id.surface_container).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("com.example.game.apk", installed().getName());
        playToTheEnd(ad);
    }

    @Test
    public void portraitVideoAdFromTheNewsFeed() {
        onWifi();
        MainActivity main = startApp().get();
        adRow(feed(main, FeedAdapter.class), 4, 1);
        // Switches to the news tab, whose list uses NewsListAdapter.
        main.findViewById(R.id.home_news).performClick();
        // In the news feed the portrait video ad is the row with clickType 3 and radioType 2.
        adRow(feed(main, NewsListAdapter.class), 3, 2).findViewById(R.id.iad_img).performClick();
        playToTheEnd(launchNext(main, AdVideoPortraitActivity.class).get());
    }

    @Test
    public void feedRowDownloadsWithANotificationInstallsAndReports() throws Exception {
        MainActivity main = startApp().get();
        adRow(feed(main, FeedAdapter.class), 2, 1).findViewById(R.id.iad_img).performClick();
        // A row with clickType 2 starts the download directly, with no ad page, and says so in a
        // toast.
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        File apk = installed();
        assertEquals("com.example.game.apk", apk.getName());
        assertEquals(new File("stubs/server/media/game.apk").length(), apk.length());
        // The newest notification carries the download's final state.
        assertEquals("下载完成", notice().extras.getString(Notification.EXTRA_TEXT));
        runServices();
        JSONObject report = lastRecord("reportAd"), place = lastRecord("reportAdPlace");
        assertEquals("A2 2", report.getString("AdId") + " " + report.getInt("Type"));
        // A place report with the row's place id is recorded next to the ad report.
        assertEquals("PL1 2", place.getString("PlaceId") + " " + place.getInt("Type"));
    }

    @Test
    public void failedDownloadIsShownInTheNotificationAndNeitherInstalledNorReported() throws Exception {
        MainActivity main = startApp().get();
        // The helper is called directly with a package URL the stub server has no file for, so the
        // download fails.
        DownloadHelper.downloadApp(new AdPlaceInfo(new JSONObject().put("AdId", "A2").put("PlaceId", "PL1")
                .put("PkgUrl", StubServer.HOST + "/media/gone.apk").put("PkgName", "com.example.gone")));
        waitFor("the failure", new Callable<Boolean>() {
            public Boolean call() {
                return notice() != null && "下载失败".equals(notice().extras.getString(Notification.EXTRA_TEXT));
            }
        });
        // Drains every started activity; none may be the installer.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(APK, i.getType());
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Drains every started service; none may be a ReportAd request with type 2.
            assertFalse("Action_ReportAd".equals(i.getAction()) && i.getIntExtra("type", 0) == 2);
        }
        // Waits for main's pending requests, so no late answer reaches the next test.
        settle(main);
    }

    /** A new process has no player from an earlier test. */
    /** The ad's video has started; the player's completion shows the end card, whose button downloads; close leaves. */
    private void playToTheEnd(Activity ad) {
        JokeVideoPlayer player = (JokeVideoPlayer) ad.findViewById(R.id.video_view);
        assertEquals(StubServer.HOST + "/media/clip.mp4", player.getCurrentUrl());
        // Preparing shows that playback was started; this test never decodes any frames.
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
        assertEquals(player, JZVideoPlayerManager.getCurrentJzvd());
        // The media backend does not decode here: its completion callback is played as the MediaPlayer would.
        ((JZMediaSystem) JZMediaManager.instance().jzMediaInterface).onCompletion(null);
        // Runs what the completion callback posted, which swaps the video for the end card.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.findViewById(R.id.video_layout).getVisibility());
        assertTrue(ad.findViewById(R.id.ad_btn).isShown() && ad.findViewById(R.id.ad_bg).isShown());
        ad.findViewById(R.id.ad_btn).performClick();
        assertEquals("com.example.game.apk", installed().getName());
        ad.findViewById(R.id.close).performClick();
        // The close button finishes the ad screen.
        assertTrue(ad.isFinishing());
    }

    /** Scrolls the feed down, loading pages as a user does, to the first ad row of this kind. */
    static View adRow(final RecyclerView feed, int clickType, int radioType) {
        // More than one item means the feed's first page has arrived.
        waitFor("the feed", new Callable<Boolean>() {
            public Boolean call() {
                return feed.getAdapter().getItemCount() > 1;
            }
        });
        int at;
        // find searches AdConfig's ad list, not the adapter, and the index it returns is then used
        // directly as the adapter position.
        while ((at = find(feed, clickType, radioType)) < 0) {
            final int count = feed.getAdapter().getItemCount();
            // Scrolling to the last item makes the feed load its next page, until the wanted ad is
            // listed.
            feed.smoothScrollToPosition(count - 1);
            // Steps of 16 ms move the looper's clock forward, so the smooth scroll can run.
            waitFor("the next page", new Callable<Boolean>() {
                public Boolean call() {
                    return feed.getAdapter().getItemCount() > count;
                }
            }, 16);
        }
        final int position = at;
        feed.scrollToPosition(position);
        waitFor("the ad row", new Callable<Boolean>() {
            public Boolean call() {
                // The view holder only exists once the row has been laid out on screen.
                return feed.findViewHolderForAdapterPosition(position) != null;
            }
        }, 16);
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int find(RecyclerView feed, int clickType, int radioType) {
        // A FeedAdapter list reads jokeAds.jokes; any other adapter reads extraAds.newsList.
        List<? extends AdPlaceInfo> items = feed.getAdapter() instanceof FeedAdapter ? AdConfig.getInstance().jokeAds.jokes
                : AdConfig.getInstance().extraAds.newsList;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).clickType == clickType && items.get(i).radioType == radioType) {
                return i;
            }
        }
        // -1 means no such ad is listed yet, and adRow then loads another page.
        return -1;
    }

    static RecyclerView feed(MainActivity main, Class<?> adapter) {
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.home_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only pages the pager currently has as children are searched; a page without the list
            // gives null and is skipped.
            RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.index_recycleview);
            if (list != null && adapter.isInstance(list.getAdapter())) {
                return list;
            }
        }
        throw new AssertionError("no " + adapter.getSimpleName());
    }

    /** Waits for the APK handed to the system's installer and returns it. */
    private File installed() {
        // A one-slot array lets the anonymous Callable store the Intent it finds.
        final Intent[] install = new Intent[1];
        waitFor("the installer", new Callable<Boolean>() {
            public Boolean call() {
                // Reading an activity consumes it, so any non-installer activities started before
                // the installer are discarded.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && APK.equals(next.getType())) {
                    install[0] = next;
                }
                return install[0] != null;
            }
        });
        // The APK's path comes from the installer Intent's data URI.
        File apk = new File(install[0].getData().getPath());
        assertTrue(apk.isFile());
        return apk;
    }

    private static JSONObject lastRecord(String kind) throws Exception {
        List<String> records = StubServer.records(kind);
        // The newest record is last; if there are none, get(-1) throws.
        return new JSONObject(records.get(records.size() - 1));
    }

    private Notification notice() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns the most recently posted notification, or null when none has been posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private void onWifi() {
        // Makes a connected Wi-Fi network the phone's active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
