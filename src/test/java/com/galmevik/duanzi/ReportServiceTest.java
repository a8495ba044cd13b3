/*
 * Drives ReportService's static report calls from a started MainActivity and checks what
 * StubServer recorded and how CurrentUser's balance and TaskManager changed. Each test queues its
 * reports and then calls runServices before it asserts anything. The server's side is read through
 * two helpers: record searches StubServer.records by kind, and find scans JSON texts and keeps the
 * last one whose field matches. One test sends the activity to the background and polls with
 * waitFor until the online time report appears. Another hands a package-added broadcast to the
 * app's receivers and checks the reported Md5 against a hash computed here.
 */
package com.galmevik.duanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.galmevik.duanzi.cache.CacheManager;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.view.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** ReportService's actions against the server, the online time report and CunbaReceiver. */
public class ReportServiceTest extends AppTestCase {

    @Test
    public void rewardReportsAddTheServersCoinsAndKeepHasNext() throws Exception {
        MainActivity main = startApp().get();
        String userId = CurrentUser.getInstance().getUserId();
        // Both balances are read before any report, so the checks below test a difference of 60
        // whatever startApp left behind.
        int serverCoins = StubServer.balance(userId);
        double coins = CurrentUser.getInstance().getBalance();
        ReportService.reportShareComplete(main);
        ReportService.reportVideoFirstOpen(main);
        ReportService.reportOpenTime(main, 1, 300);
        ReportService.reportVideoTime(main);
        ReportService.reportReadTime(main);
        runServices();
        // share 10, first video 20, 300 s of reading 20, a video and a reading reward 5 each
        assertEquals(serverCoins + 60, StubServer.balance(userId));
        assertEquals(coins + 60, CurrentUser.getInstance().getBalance(), 0);
        // find keeps the last reportOpenTime request from this user, which should carry the Type 1
        // and OpenTime 300 passed above.
        JSONObject open = find(StubServer.requests("/task/reportOpenTime.do"), "UserId", userId);
        // The two fields are joined into one string, so a single failure message shows both.
        assertEquals("1 300", open.getInt("Type") + " " + open.getInt("OpenTime"));
        String types = "";
        // Collects the Type of each gainReadReward request from this user. Both a video and a
        // reading reward were reported, so 1 and 2 must both appear, in any order.
        for (String q : StubServer.requests("/task/gainReadReward.do")) {
            // A substring test on the raw text filters by user without parsing; requests from
            // other users add an empty string.
            types += q.contains("\"UserId\":\"" + userId + "\"") ? new JSONObject(q).getInt("Type") : "";
        }
        assertTrue(types.contains("1") && types.contains("2"));
    }

    @Test
    public void errorRepliesAreToastedOrKeptWithoutCoins() {
        MainActivity main = startApp().get();
        // The first report of joke 1001 shows the success text passed as the last argument; the
        // identical second report must show the server's own error text instead.
        ReportService.reportJoke(main, "1001", "3", "低俗", "举报成功");
        runServices();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        ReportService.reportJoke(main, "1001", "3", "低俗", "举报成功");
        runServices();
        assertEquals("已经举报过了", ShadowToast.getTextOfLatestToast());

        // Reading rewards end after ten a day: the eleventh pays nothing and HasNext 0 is kept.
        for (int i = 0; i < 10; i++) {
            ReportService.reportReadTime(main);
        }
        runServices();
        // The balance is read only after the ten rewards have run, so the eleventh call is
        // measured on its own.
        double coins = CurrentUser.getInstance().getBalance();
        ReportService.reportReadTime(main);
        runServices();
        // hasNextJoke is taken from the reply even though the reply pays no coins.
        assertEquals(0, TaskManager.getInstance().hasNextJoke);
        assertEquals(coins, CurrentUser.getInstance().getBalance(), 0);

        // No use time, no report.
        int reports = StubServer.requests("/report/reportUserTime.do").size();
        ReportService.reportUseTime(main, 0);
        runServices();
        assertEquals(reports, StubServer.requests("/report/reportUserTime.do").size());
    }

    @Test
    public void adShowAndUseTimeReachTheirEndpoints() throws Exception {
        MainActivity main = startApp().get();
        String userId = CurrentUser.getInstance().getUserId();
        ReportService.reportAdShow(main, "A9", "PL9");
        ReportService.reportUseTime(main, 42);
        runServices();
        assertEquals(userId + " 4", record("reportAd", "AdId", "A9").getString("UserId") + " " + record("reportAd", "AdId", "A9").getInt("Type"));
        assertEquals(userId + " 4", record("reportAdPlace", "PlaceId", "PL9").getString("UserId") + " " + record("reportAdPlace", "PlaceId", "PL9").getInt("Type"));
        // record compares with String.valueOf, so the integer 42 matches the field read back as
        // the text "42".
        assertEquals(userId, record("reportUserTime", "UserTime", 42).getString("UserId"));
    }

    @Test
    public void onlineTimeIsReportedWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        final String userId = CurrentUser.getInstance().getUserId();
        // The poll waits until the day's online time entry exists in CacheManager, which shows
        // that some online time was counted before the app leaves.
        final String key = CurrentUser.getInstance().getDayOnlineTimeKey();
        waitFor("a second online", new Callable<Boolean>() {
            public Boolean call() {
                return CacheManager.get().get(key) != null;
            }
        });
        // pause then stop moves the activity to the background, the point at which the report is
        // expected.
        controller.pause().stop();
        waitFor("the online time report", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Services are run on every poll, so a report queued after the stop is sent before
                // the record is looked up.
                runServices();
                return record("reportUserTime", "UserId", userId) != null;
            }
        }, 100);
        assertTrue(record("reportUserTime", "UserId", userId).getLong("UserTime") > 0);
        // Once reported, the day's entry must be gone from the cache.
        assertNull(CacheManager.get().get(key));
    }

    @Test
    public void cunbaReceiverReportsAnInstalledPackageWithItsApkMd5() throws Exception {
        startApp();
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "game.apk");
        // The APK is copied to a real file, so that sourceDir points at bytes the receiver can
        // hash.
        Files.copy(new File("stubs/server/media/game.apk").toPath(), apk.toPath());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.game";
        info.applicationInfo.sourceDir = apk.getPath();
        // Registering the package lets a lookup of com.example.game return this PackageInfo and
        // its sourceDir.
        shadowOf(app.getPackageManager()).installPackage(info);

        // The system's delivery: Robolectric registers the manifest's receiver without its data scheme,
        // so a package broadcast is handed to it here.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(added)) {
            receiver.onReceive(app, added);
        }
        runServices();
        JSONObject installed = record("reportAd", "PkgName", "com.example.game");
        assertEquals(3, installed.getInt("Type"));
        // signum 1 makes BigInteger read the digest as positive, so no minus sign appears; %032X
        // gives uppercase hex padded with leading zeros to 32 digits.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))));
        assertEquals(md5, installed.getString("Md5"));
        assertEquals(CurrentUser.getInstance().getUserId(), installed.getString("UserId"));
        // An install report must carry no non-empty AdId.
        assertFalse(installed.has("AdId") && installed.getString("AdId").length() > 0);
    }

    /**
     * Searches the records StubServer keeps for the given kind, such as reportAd or
     * reportUserTime.
     */
    private static JSONObject record(String kind, String field, Object value) throws Exception {
        return find(StubServer.records(kind), field, value);
    }

    /** The last of the JSON texts whose field has the value, or null. */
    private static JSONObject find(List<String> texts, String field, Object value) throws Exception {
        JSONObject found = null;
        for (String r : texts) {
            // A later match overwrites an earlier one, so the last matching text wins; the text is
            // parsed again to build the returned object.
            found = String.valueOf(value).equals(new JSONObject(r).optString(field)) ? new JSONObject(r) : found;
        }
        return found;
    }
}
