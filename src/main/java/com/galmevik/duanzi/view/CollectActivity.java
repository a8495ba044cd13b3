/*
 * Shows the signed-in user's collected jokes in a pull-to-refresh list that loads page by page,
 * and lets each row be shared, liked, commented on or opened in detail. Every request goes through
 * sendRequest with id 1100 and its own request code: 100 first page, 200 next page, 300 comment,
 * 400 like, 500 share report. onNetFinished switches on that code to update the jokes list.
 * FeedAdapter is built over that same list, so changes are made in place and then the adapter is
 * notified. A finished share comes back through onActivityResult, which reports it to the server.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.widget.BackgroundPopup;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.ActionListener;
import com.galmevik.duanzi.view.adapter.FeedAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.widget.DividerItemDecoration;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectActivity extends BaseActivity{

    private String title = "我的收藏";
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private BackgroundPopup commentPopup;
    private BackgroundPopup sharePopup;

    public static final String TAG = "CollectActivity";

    /**
     * These modes tell parseJokes what to do: MODE_REFRESH replaces the list and resets page to 1,
     * while MODE_LOAD_MORE appends and raises page by one.
     */
    private static int MODE_REFRESH = 1;
    private static int MODE_LOAD_MORE = 2;

    /**
     * Adapter rows, the positions passed to performAction, and the positions carried back in
     * retryCount by comment, like and share requests are all indices into this list.
     */
    private ArrayList<Joke> jokes = new ArrayList<>();

    /**
     * The adapter is created after setupRefresh, but the scroll listener reads it only when a
     * scroll ends, so it is set by then. Row actions are forwarded to performAction with the row
     * position and an index inside the row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_layout);

        initTitleBar(title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.collect_swipelayout);
        recyclerView = (RecyclerView) findViewById(R.id.collect_recycleview);

        setupRefresh();
        adapter = new FeedAdapter(this, jokes);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL,
                getResources().getDimensionPixelSize(R.dimen.line_hight_index),
                getResources().getColor(R.color.line_default)));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter.setActionListener(new ActionListener() {
            @Override
            public void onAction(int action, int position, int index) {
                CollectActivity.this.performAction(action, position,index);
            }
        });
    }

    /**
     * Maps an adapter action code to a handler: 111 opens the share popup, 112 likes, 110 opens
     * the comment popup, and 113 and 117 open the detail screen. A position outside the list makes
     * jokes.get throw, and the exception is swallowed, so joke stays null and the action is
     * ignored.
     */
    private void performAction(int action, int position, int index) {
        Joke joke = null;
        try {
            joke = jokes.get(position);
        } catch (Exception e) {
            // ignore
        }
        if (joke == null) {
            return;
        }
        switch (action) {
            case 111:
                showSharePopup(position, joke);
                break;

            case 112:
                // A joke already marked isPraise == 1 gets a message and no request. Otherwise the
                // like is sent as report type "2", while shares use type "1".
                if (joke.isPraise == 1) {
                    showMessage("已经赞过了");
                    return;
                }
                likeJoke(joke.jid, "2", position);
                break;

            case 110:
                showCommentPopup(joke.jid, position);
                break;
            case 113:
                JokeDetailActivity.start(this, joke);
                break;
            case 117:
                if (joke.getImageUrl(index) == null) {
                    JokeDetailActivity.start(this, joke);
                } else {
                    JokeDetailActivity.start(this, joke);
                }
        }
    }

    /**
     * A fetch starts only when the list is empty, so returning from the detail screen keeps the
     * current list and a pull-down is the way to reload. setRefreshing(true) shows the spinner
     * here because a load started from code does not trigger onRefresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (jokes.size() == 0) {
            swipeRefreshLayout.setRefreshing(true);
            loadFirstPage();
        }
    }

    /**
     * Wires the two loading triggers: the pull-down gesture reloads page 1, and the scroll
     * listener asks for the next page when scrolling stops at the end of the list.
     */
    private void setupRefresh() {
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logInfo(TAG, "setOnRefreshListener()");
                loadFirstPage();
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling has stopped and the last visible position is the
                // adapter's last item. For example, with 21 items a last visible position of 20
                // gives 20 + 1 == 21 and loads more. lastVisibleItem > 0 keeps a single-item list
                // from paging. Load state 1 is set before the request; onNetFinished sets it back
                // to 0 or to 2.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisibleItem + 1 == adapter.getItemCount() && lastVisibleItem > 0) {
                    adapter.setLoadState(1);
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // This is updated on every scroll step so onScrollStateChanged has a current value
                // to compare when the scroll settles.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            }
        });
    }

    /**
     * Always requests page 1. The page counter is not reset here but only when the answer is
     * parsed in MODE_REFRESH.
     */
    private void loadFirstPage() {
        // Request code 100 routes the response to the first-page branch of onNetFinished.
        sendRequest(1100, 100, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult r) {
                sendStart = false;
                return HttpUtils.sendRequest(JokeApi.myCollectUrl(), JokeApi.collectListParams(1));
            }
        });
    }

    /**
     * The highest page merged into jokes. Only parseJokes changes it: to 1 on refresh, and up by
     * one for each appended page.
     */
    int page = 1;
    private void loadNextPage() {
        // Asks for page + 1 without changing page, so a failed or empty response leaves page as it
        // was and the next scroll asks again. retryCount carries the page asked for, so a second
        // answer for a page already added (two scrolls before the first answer) is dropped.
        sendRequest(1100, 200, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult r) {
                sendStart = false;
                // With page 3, this asks for page 4 and tags the result with 4. onNetFinished
                // accepts it only while page is still 3.
                int asked = page + 1;
                HttpResult response = HttpUtils.sendRequest(JokeApi.myCollectUrl(), JokeApi.collectListParams(asked));
                response.retryCount = asked;
                return response;
            }
        });
    }

    /**
     * Posts the comment text. The answer arrives as request code 300, where a success adds one to
     * the commentCount of the joke at position.
     */
    private void submitComment(final String jokeId, final String content, final int position) {
        sendRequest(1100, 300, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult r) {
                HttpResult response = HttpUtils.sendRequest(
                        JokeApi.publishCommentUrl(), JokeApi.publishCommentParams(jokeId, content));
                // retryCount is used to carry the list position, and onNetFinished uses it to find
                // the joke to update.
                response.retryCount = position;
                return response;
            }
        });
    }

    /**
     * Sends a report of the given type for the joke. On success (code 400), praiseCount goes up by
     * one and isPraise is set to 1, so performAction refuses a second like.
     */
    private void likeJoke(final String jokeId, final String type, final int position) {
        sendRequest(1100, 400, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult r) {
                HttpResult response = HttpUtils.sendRequest(
                        JokeApi.reportJokeUrl(), JokeApi.reportParams(jokeId, type, null));
                response.retryCount = position;
                return response;
            }
        });
    }

    /**
     * Called after a share activity returns. The joke is looked up on the calling thread before
     * the request is queued. The report uses type "1" on the same endpoint as likes and is
     * answered as code 500.
     */
    private void shareJoke(int position) {
        final Joke joke = jokes.get(position);
        sendRequest(1100, 500, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult r) {
                HttpResult response = HttpUtils.sendRequest(
                        JokeApi.reportJokeUrl(), JokeApi.reportParams(joke.jid, "1", null));
                response.retryCount = position;
                return response;
            }
        });
    }

    /**
     * Each branch parses the body as JSON and treats a non-empty "Error" string as failure,
     * showing it and leaving the list as it was. For code 100 the spinner is stopped on the error,
     * empty, parse-failure and success paths. For code 200 the footer load state is set on each of
     * those paths, while a dropped stale answer leaves the state to the answer that was accepted.
     */
    @Override
    public void onNetFinished(int requestId, int requestCode, HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);
        Logger.logInfo(TAG, "result.StatusCode=" + result.statusCode + ",result" +
                ".HtmlContents=" + result.htmlContents);
        switch (requestCode) {
            case 100:
                try {
                    JSONObject rs = new JSONObject(result.htmlContents);
                    if (rs.has("Error") && !TextUtils.isEmpty(rs.getString("Error"))) {
                        showMessage(rs.getString("Error"));
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    JSONArray jarray = rs.getJSONArray("CollectList");
                    // An empty first page shows a message and keeps the previous list rather than
                    // clearing it.
                    if (jarray.length() == 0) {
                        showMessage("人家现在有点忙！");
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    //刷新第一页
                    swipeRefreshLayout.setRefreshing(false);
                    parseJokes(result.htmlContents, MODE_REFRESH);
                    adapter.setJokes(jokes);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;

            case 200:
                // Drops an answer whose page tag is not the page right after the current one. For
                // example, a second answer for page 2 that arrives after page is already 2 is
                // discarded.
                if (result.retryCount != page + 1) {
                    break;
                }
                try {
                    JSONObject rs = new JSONObject(result.htmlContents);
                    if (rs.has("Error") && !TextUtils.isEmpty(rs.getString("Error"))) {
                        showMessage(rs.getString("Error"));
                        adapter.setLoadState(0);
                        return;
                    }
                    JSONArray jarray = rs.getJSONArray("CollectList");
                    // An empty page sets load state 2 and does not advance page, so a later scroll
                    // to the end asks for the same page again.
                    if (jarray.length() == 0) {
                        showMessage("我也是有底线的！");
                        adapter.setLoadState(2);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    //加载下一页
                    parseJokes(result.htmlContents, MODE_LOAD_MORE);
                    adapter.setJokes(jokes);
                    // adapter.notifyDataSetChanged() is not called here, unlike the refresh branch.
                    adapter.setLoadState(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.setLoadState(0);
                }
                break;
            case 300:
                try {
                    JSONObject rs = new JSONObject(result.htmlContents);
                    if (rs.has("Error") && !TextUtils.isEmpty(rs.getString("Error"))) {
                        showMessage(rs.getString("Error"));
                        return;
                    }
                    showMessage("提交成功");
                    // Here retryCount holds a list position. If that position is no longer in the
                    // list, get throws and the catch drops the update without a count change.
                    jokes.get(result.retryCount).commentCount++;
                    adapter.setJokes(jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // ignore
                }
                break;
            case 400:
                try {
                    JSONObject rs = new JSONObject(result.htmlContents);
                    if (rs.has("Error") && !TextUtils.isEmpty(rs.getString("Error"))) {
                        showMessage(rs.getString("Error"));
                        return;
                    }
                    showMessage("点赞成功");
                    jokes.get(result.retryCount).praiseCount++;
                    jokes.get(result.retryCount).isPraise = 1;
                    adapter.setJokes(jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // ignore
                }
                break;
            case 500:
                try {
                    JSONObject rs = new JSONObject(result.htmlContents);
                    if (rs.has("Error") && !TextUtils.isEmpty(rs.getString("Error"))) {
                        showMessage(rs.getString("Error"));
                        return;
                    }
                    showMessage("分享成功");
                    jokes.get(result.retryCount).shareCount++;
                    adapter.setJokes(jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // ignore
                }
                break;

        }

    }

    /**
     * 解析段子
     */
    public void parseJokes(String htmlContent, int mode) {
        // page is updated first from the mode. All items are built into a separate list before
        // jokes is touched, so a JSONException partway through leaves jokes unchanged; only after
        // every item parses is the list cleared (on refresh) and filled.
        if (mode == MODE_REFRESH) {
            page = 1;
        } else {
            page++;
        }
        try {
            JSONObject root = new JSONObject(htmlContent);
            JSONArray jarray = root.getJSONArray("CollectList");
            ArrayList<Joke> list = new ArrayList<>();

            for (int i = 0; i < jarray.length(); i++) {
                list.add(new Joke(jarray.getJSONObject(i)));
            }

            if (mode == MODE_REFRESH) {
                jokes.clear();
            }
            jokes.addAll(list);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出评论
     */
    private void showCommentPopup(final String jokeId, final int position) {
        // A new popup is built on every call and stored in commentPopup, which the submit click
        // dismisses. It is focusable and uses adjust-resize, so the keyboard pushes it up instead
        // of covering the text field. Login is checked only at submit; a signed-out user gets a
        // message and the popup stays open.
        commentPopup = new BackgroundPopup(this, R.layout.view_comment_edittext_layout);
        commentPopup.setSize(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        commentPopup.setInputMethodMode(BackgroundPopup.INPUT_METHOD_NEEDED);
        commentPopup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentPopup.setFocusable(true);

        final EditText editText = (EditText) commentPopup.getContentView().findViewById(R.id.jdetail_edittext);
        TextView commitView = (TextView) commentPopup.getContentView().findViewById(R.id.jdetail_sunmit);
        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String content = editText.getText().toString();
                CurrentUser.getInstance();
                if (!CurrentUser.isLoggedIn()) {
                    showMessage("请先登录");
                    return;
                }
                submitComment(jokeId, content, position);
                commentPopup.dismiss();
            }
        });
        commentPopup.showAtLocation((View) findViewById(R.id.collect_swipelayout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        showKeyboard();
    }

    private void showKeyboard() {
        // The keyboard is toggled 100 ms later, on a Timer thread, so the popup is shown before
        // the input method is toggled; the timer ends after it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // With show flags 0 and HIDE_NOT_ALWAYS, this toggle shows the keyboard when it is
                // hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Each of the four share targets launches its entry activity with request code 500, the share
     * content built from the joke, and a bundle holding the row position. That position comes back
     * in the result Intent and drives shareJoke.
     */
    private void showSharePopup(final int position, final Joke joke) {
        sharePopup = new BackgroundPopup(this, R.layout.view_share_layout);
        sharePopup.setSize(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        sharePopup.getContentView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(CollectActivity.this, 500,
                        QQEntryActivity.createShareBundle(joke), buildPositionBundle(position));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(CollectActivity.this, 500,
                        QQEntryActivity.createQzoneShareBundle(joke), buildPositionBundle(position));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(CollectActivity.this, 500,
                        WXEntryActivity.createShareBundle(joke), buildPositionBundle(position));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(CollectActivity.this, 500,
                        WXEntryActivity.createMomentsShareBundle(joke), buildPositionBundle(position));
            }
        });
        TextView tipsView = (TextView) sharePopup.getContentView().findViewById(R.id.share_tip);
        tipsView.setText("以上任意一种方式都可以分享给你的朋友");
        sharePopup.showAtLocation((View) findViewById(R.id.collect_swipelayout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Any RESULT_OK result is treated as a finished share, whatever its request code. The position
     * extra decides which joke is reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            handleShareResult(data);
        }
    }

    /**
     * The "Position" key must match the one read back in handleShareResult.
     */
    private Bundle buildPositionBundle(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("Position", position);
        return bundle;
    }

    private void handleShareResult(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            int position = intent.getExtras().getInt("Position", -1);
            // A missing extra reads as -1 and is ignored, so a result without a position reports
            // nothing.
            if (position >= 0)
                shareJoke(intent.getExtras().getInt("Position", -1));
        }
    }

    /**
     * Launches the screen with no extras. The list is fetched by onResume once the screen is
     * shown.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, CollectActivity.class);
        activity.startActivity(intent);
    }
}
