/*
 * Checks WebViewActivity when it is opened from an ad row in the feed and from a push notice
 * dialog. Engine, installed through @Config as WebView's shadow, does the page loading. Its open
 * method fetches the URL over HTTP, keeps the page's title, adds the URL to history, calls the
 * activity's WebViewClient.onPageFinished and idles the main looper, so the screen's title can be
 * asserted. The tests then read the title view, the shadow's goBack count, the WebViewClient's
 * decisions and the intents the app starts for other links and downloads.
 */
package com.galmevik.duanzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmevik.duanzi.view.MainActivity;
import com.galmevik.duanzi.view.WebViewActivity;
import com.galmevik.duanzi.view.adapter.FeedAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The web page screen, opened from an ad row and from a push notice. */
@Config(shadows = WebPageTest.Engine.class)
public class WebPageTest extends AppTestCase {

    @Test
    public void adRowOpensItsPageWithTheTitleAndBackGoesBackFirst() throws Exception {
        MainActivity main = startApp().get();
        AdsTest.adRow(AdsTest.feed(main, FeedAdapter.class), 4, 1).findViewById(R.id.iad_img).performClick();

        WebViewActivity page = launchNext(main, WebViewActivity.class).get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        Engine engine = Shadow.extract(view);
        assertEquals(StubServer.HOST + "/page/ad?id=A4", engine.getLastLoadedUrl());
        // The shadow's loadUrl only records the URL, so open is called to fetch the page and fire
        // onPageFinished.
        engine.open(view, engine.getLastLoadedUrl());
        assertEquals("限时活动", text(page, R.id.title));

        // a link inside the page stays in the page's history
        String link = StubServer.HOST + "/page/push?id=PU1";
        // false means the WebView loads the http link itself, so the test opens it to give the
        // history a second entry.
        assertFalse(engine.getWebViewClient().shouldOverrideUrlLoading(view, link));
        engine.open(view, link);
        assertEquals("今日推荐", text(page, R.id.title));
        // With two history entries, the first back press goes back once and keeps the activity
        // open. The second finds no history left and finishes it, and the goBack count stays at 1.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, engine.getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pushNoticeOpensItsPageAndOtherLinksLeaveForApps() throws Exception {
        MainActivity main = startApp().get();
        // A one-slot array lets the anonymous Callable store the dialog it finds.
        final Dialog[] notice = new Dialog[1];
        waitFor("the push notice", new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    TextView title = (TextView) dialog.findViewById(R.id.basedialog_title);
                    // Keeps the last shown dialog whose title matches; the null check skips
                    // dialogs that have no title view.
                    notice[0] = title != null && title.getText().toString().equals("今日推荐") ? dialog : notice[0];
                }
                return notice[0] != null;
            }
        });
        notice[0].findViewById(R.id.basedialog_positiveButton).performClick();
        WebViewActivity page = launchNext(main, WebViewActivity.class).get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        Engine engine = Shadow.extract(view);
        assertEquals(StubServer.HOST + "/page/push?id=PU1", engine.getLastLoadedUrl());
        engine.open(view, engine.getLastLoadedUrl());
        assertEquals("今日推荐", text(page, R.id.title));

        // A non-http scheme is overridden (true) and handed to whatever app handles it through an
        // ACTION_VIEW intent.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl/moments"));
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " weixin://dl/moments", app.getAction() + " " + app.getDataString());
        String file = StubServer.HOST + "/media/game.apk";
        // An APK download is not kept in the page: a browsable VIEW intent for the file's URL must
        // be started instead.
        engine.getDownloadListener().onDownloadStart(file, "", "", "application/vnd.android.package-archive", 3438);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(file, browser.getDataString());
    }

    /** Plays the browser engine, which does not run here: fetches a page, keeps its history and title, reports it loaded. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Titles are stored per URL by open; getTitle looks up the current URL, so a URL that was
         * never opened gives null.
         */
        private final Map<String, String> titles = new HashMap<>();

        @Implementation
        protected String getTitle() {
            return titles.get(getUrl());
        }

        void open(WebView view, String url) throws Exception {
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the whole response in chunks of 4096 bytes until read returns -1.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    html.write(buffer, 0, n);
                }
                // The non-greedy group takes the first title only. Without DOTALL, a title that
                // spans lines does not match, and an empty title is stored instead.
                Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(new String(html.toByteArray(), StandardCharsets.UTF_8));
                titles.put(url, title.find() ? title.group(1) : "");
            }
            // History grows only after the fetch succeeds, since a failed fetch throws before this
            // line.
            pushEntryToHistory(url);
            getWebViewClient().onPageFinished(view, url);
            // Idling runs the main-thread work that onPageFinished posted, such as putting the
            // title on screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
