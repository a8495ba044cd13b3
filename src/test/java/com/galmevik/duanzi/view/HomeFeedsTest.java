/*
 * Drives the home screen's four-page pager and its feed lists inside a Robolectric-run app, with
 * the feeds served by StubServer. Each test starts the app through startApp, then moves it with
 * synthesized touch drags, tab clicks and programmatic scrolls. It advances the main looper in 16
 * ms steps and polls conditions with waitFor. Because real draw traversals are on for every test,
 * the pager's settling, the lists' layout and the pull spinner only move forward while frames are
 * pumped. Several checks therefore follow a frames call rather than an action directly. The index
 * test also reads the JSON bodies the app posted, to check the ids and times its refresh and
 * paging requests carry.
 */
package com.galmevik.duanzi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The home feeds: the four tabs, each feed loading, refreshing and paging against the stand-in
 * server. The window draws its frames (pager settling, the pull spinner's animation).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFeedsTest extends AppTestCase {

    @Before
    public void drawFrames() {
        // The switch is static Robolectric state, so it has to be set before each test builds its
        // views for draws to run during the test.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawingFrames() {
        // Reset after each test so the static switch does not carry over into other test classes
        // run in the same JVM.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void tabsFollowTapsAndSwipesAndTheCurrentTabScrollsToTop() {
        MainActivity main = startApp().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.home_viewpager);
        assertTab(main, 0);
        // Tapping the news tab only starts the pager's scroll; the 500 ms of frames let it reach
        // page 1 before the tab styles are checked.
        main.findViewById(R.id.home_news).performClick();
        frames(500);
        assertTab(main, 1);
        // A negative direction drags the finger leftwards, which moves the pager one page forward
        // (1 to 2); a positive one moves it back.
        swipe(pager, -1);
        assertTab(main, 2);
        swipe(pager, -1);
        assertTab(main, 3);
        swipe(pager, 1);
        assertTab(main, 2);

        RecyclerView video = rows(main, 2);
        // Scrolls the video list off its top first, so the tap below can be seen to reset it.
        video.scrollToPosition(6);
        frames(200);
        assertTrue(((LinearLayoutManager) video.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // Tapping the tab of the page already shown keeps the pager on page 2 and brings that
        // page's list back to position 0.
        main.findViewById(R.id.home_video).performClick();
        frames(200);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, ((LinearLayoutManager) video.getLayoutManager()).findFirstVisibleItemPosition());
        settle(main);
    }

    @Test
    public void indexLoadsItselfRefreshesNewerFirstAndPagesOlderToItsEnd() throws Exception {
        MainActivity main = startApp().get();
        RecyclerView index = rows(main, 0);
        assertEquals("同桌上课睡觉的一百种姿势", rowText(index, 0));
        assertTrue(texts(index).contains("朋友说他戒烟成功了"));
        // The joke is published on the server only for this check; the finally removes it so later
        // tests load the unchanged feed.
        String news = "刚发布的段子：周五下班前的五分钟最漫长。", jid = StubServer.publishJoke(news);
        try {
            pull(index);
            waitFor("the new joke on top", () -> news.equals(rowText(index, 0)), 50);
        } finally {
            StubServer.removeJoke(jid);
        }
        // The row that was first before the refresh is now at position 2, so the refresh put newer
        // rows above it.
        assertEquals("同桌上课睡觉的一百种姿势", rowText(index, 2));
        // The refresh request carries Method 1, the index feed's Type 0 and the highest id the
        // list held before the refresh.
        JSONObject refresh = new JSONObject(lastRequest("/joke/jokeListNew.do"));
        assertEquals(1, refresh.getInt("Method"));
        assertEquals(0, refresh.getInt("Type"));
        assertEquals("1028", refresh.getString("JokeMaxId"));

        // The count includes the footer row; waiting for at least 9 more rows proves a page
        // arrived.
        int rows = index.getAdapter().getItemCount();
        scrollToEnd(index);
        waitFor("the next page", itemCount(index, rows + 9), 50);
        JSONObject page = new JSONObject(lastRequest("/joke/jokeListNew.do"));
        assertEquals(2, page.getInt("Method"));
        // A paging request uses Method 2 with the id and time of the oldest loaded row. Its
        // JokeMaxId is now the published joke's id, so the refresh raised the list's known
        // maximum.
        assertEquals("1021", page.getString("JokeMinId"));
        assertEquals("2024-05-01 19:20:00", page.getString("JokeMinTime"));
        assertEquals(jid, page.getString("JokeMaxId"));
        endOfFeed(index);
        // The minus 1 drops the footer row that endOfFeed found at the last position.
        assertEquals(1 + 28 + 5, index.getAdapter().getItemCount() - 1);

        // Tapping the tab of the page shown brings the list back to its top, where a downward drag
        // starts a refresh.
        main.findViewById(R.id.home_index).performClick();
        frames(100);
        pull(index);
        waitForToast("人家现在有点忙！", 50);
        // The refresh after the joke's removal only shows a toast; the row count does not change.
        assertEquals(1 + 28 + 5, index.getAdapter().getItemCount() - 1);
    }

    @Test
    public void videoJokeAndNewsTabsLoadTheirOwnFeedsToTheEnd() throws Exception {
        MainActivity main = startApp().get();
        main.findViewById(R.id.home_video).performClick();
        RecyclerView video = rows(main, 2);
        // Only when the video tab is shown does the app request its feed, with Type 3, and every
        // page of that feed keeps the same Type.
        assertEquals(3, new JSONObject(lastRequest("/joke/jokeListNew.do")).getInt("Type"));
        assertEquals("同桌上课睡觉的一百种姿势", rowText(video, 0));
        assertEquals("假期结束前一天的我", rowText(video, 1));
        endOfFeed(video);
        assertEquals(14, video.getAdapter().getItemCount() - 1);
        assertEquals(3, new JSONObject(lastRequest("/joke/jokeListNew.do")).getInt("Type"));

        main.findViewById(R.id.home_joke).performClick();
        RecyclerView jokes = rows(main, 3);
        // The joke tab requests its own feed with Type 5.
        assertEquals(5, new JSONObject(lastRequest("/joke/jokeListNew.do")).getInt("Type"));
        assertTrue(rowText(jokes, 0).startsWith("朋友说他戒烟成功了"));
        endOfFeed(jokes);
        assertEquals(14, jokes.getAdapter().getItemCount() - 1);

        main.findViewById(R.id.home_news).performClick();
        RecyclerView news = rows(main, 1);
        endOfFeed(news);
        assertEquals(12 + 2, news.getAdapter().getItemCount() - 1);
        // The news feed pages through its own endpoint, again with Method 2 and the oldest loaded
        // time.
        JSONObject page = new JSONObject(lastRequest("/news/newsList.do"));
        assertEquals(2, page.getInt("Method"));
        assertFalse(page.getString("NewsMinTime").isEmpty());
    }

    /** The pressed style and the underline on the page shown, the normal style on the others. */
    private static void assertTab(MainActivity main, int page) {
        assertEquals(page, ((ViewPager) main.findViewById(R.id.home_viewpager)).getCurrentItem());
        int[] ids = {R.id.home_index, R.id.home_news, R.id.home_video, R.id.home_joke};
        for (int i = 0; i < 4; i++) {
            TextView tab = (TextView) main.findViewById(ids[i]);
            assertEquals(main.getResources().getColor(i == page ? R.color.title_press : R.color.text_main), tab.getCurrentTextColor());
            // getTextSize is in pixels; dividing by scaledDensity turns it back into sp, 17 for
            // the page shown and 15 for the others.
            assertEquals(i == page ? 17f : 15f, tab.getTextSize() / main.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        }
        View line = main.findViewById(R.id.home_line);
        // With no running animation the underline is taken to sit at x 0, which only page 0
        // expects.
        float x = 0;
        if (line.getAnimation() != null) {
            Transformation t = new Transformation();
            // The underline moves through a view animation, so its position is read from the
            // animation's matrix at the current animation time.
            line.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
            float[] m = new float[9];
            t.getMatrix().getValues(m);
            x = m[Matrix.MTRANS_X];
        }
        // The expected offset is the page times a quarter of home_textwith, truncated to whole
        // pixels. For example, a 250 px width gives 62 per tab, so page 2 is expected at 124
        // within half a pixel.
        assertEquals(page * (int) (main.getResources().getDimension(R.dimen.home_textwith) / 4), x, 0.5f);
    }

    /** The list of one home page, once it shows rows. */
    static RecyclerView rows(MainActivity main, int page) {
        // The tag is the one FragmentPagerAdapter gives to each page's fragment: the pager's id
        // followed by the page index.
        final View view = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_viewpager + ":" + page).getView();
        // The list counts as showing rows only once it has more than one child view laid out.
        waitFor("rows of page " + page, () -> ((RecyclerView) view.findViewById(R.id.index_recycleview)).getChildCount() > 1, 50);
        return (RecyclerView) view.findViewById(R.id.index_recycleview);
    }

    static String rowText(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Two 16 ms frames let the scroll lay the row out; findViewByPosition returns null for
        // rows that are not laid out.
        frames(32);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Joke rows and news rows keep their text under different ids; the joke content id is
        // tried first.
        TextView text = (TextView) row.findViewById(row.findViewById(R.id.ijoke_content) != null ? R.id.ijoke_content : R.id.inews_title);
        return text.getText().toString();
    }

    static Callable<Boolean> itemCount(final RecyclerView list, final int count) {
        // The condition uses >=, so a page larger than expected still satisfies it.
        return () -> list.getAdapter().getItemCount() >= count;
    }

    /** Scrolls to the end until the feed says it has nothing more; its footer is then gone. */
    static void endOfFeed(final RecyclerView list) {
        // Clears earlier toasts so an end-of-feed toast from a previous feed cannot end this loop
        // before it starts.
        ShadowToast.reset();
        while (!"我也是有底线的！".equals(ShadowToast.getTextOfLatestToast())) {
            // Each round records the count, scrolls to the footer to ask for a page, then waits
            // until rows are added or the end toast appears.
            final int count = list.getAdapter().getItemCount();
            scrollToEnd(list);
            waitFor("a page or the end", () -> list.getAdapter().getItemCount() > count || "我也是有底线的！".equals(ShadowToast.getTextOfLatestToast()), 50);
        }
        frames(100);
        View footer = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        // At the end of a feed the footer row stays in the list but its loading layout is hidden.
        assertEquals(View.GONE, footer.findViewById(R.id.loadLayout).getVisibility());
    }

    /** A fling towards the end, which comes to rest there. */
    static void scrollToEnd(final RecyclerView list) {
        // Scrolling to the last position brings the footer into view, which is what asks the list
        // for its next page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("the list at rest", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 50);
    }

    static void swipe(ViewPager pager, int direction) {
        // Ten 20 px steps move the finger 200 px across the pager; the 800 ms of frames let it
        // settle on the new page.
        drag(pager, direction * 20, 0);
        frames(800);
    }

    /** Pulls the list down from its top. */
    static void pull(RecyclerView list) {
        // Ten 60 px steps drag 600 px downward from a third of the list's height; the 600 ms of
        // frames run the spinner's animation.
        drag(list, 0, 60);
        frames(600);
    }

    private static void drag(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at the horizontal centre, a third of the way down, so a downward drag
        // has room within the view.
        float x = view.getWidth() / 2f, y = view.getHeight() / 3f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move is 10 ms after the last and i steps from the start, so with dx of -20 the
            // finger ends 200 px left of where it went down.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
        }
        // The up event repeats the last move's position, so the gesture ends where the finger
        // stopped.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * dx, y + 10 * dy, 0));
    }

    static void frames(int millis) {
        // Integer division drops any remainder: 500 ms runs 31 steps (496 ms), 32 ms runs 2, and
        // anything under 16 runs none.
        for (int i = 0; i < millis / 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
