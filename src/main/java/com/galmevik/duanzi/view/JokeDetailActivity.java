/*
 * Shows one joke passed in the launch intent: a header with the author and media, a paged comment
 * list, a banner ad and a reading-reward progress wheel. Most server calls go through sendRequest
 * with a numeric request code, and onNetFinished switches on that same code to parse the JSON
 * reply. It then updates the shared comments list, the joke's counters or collectState, and pushes
 * the result to the adapter. Row actions from the adapter arrive as numeric codes in
 * dispatchAction, which opens the comment editor, loads replies, likes, shares or re-sorts. While
 * the screen is resumed, ticks from ReadTimeTracker advance the reward wheel, but only until the
 * user has gone more than five ticks without scrolling.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.helper.ReadTimeTracker;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.image.GifImageLoader;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.model.Comment;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.JokeDetailAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.widget.CircleImageView;
import com.galmevik.duanzi.view.widget.LineDecoration;
import com.galmevik.duanzi.view.widget.ProgressWheel;
import com.galmevik.duanzi.widget.BackgroundPopup;
import com.galmevik.duanzi.widget.BaseDialog;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JokeDetailActivity extends BaseActivity implements OnClickListener, Observer {

    /**
     * Tag for Logger output from the refresh listener and from every network result.
     */
    private static final String TAG = JokeDetailActivity.class.getSimpleName();
    private CircleImageView avatarView;
    private TextView nameView;
    private ImageView moreView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView commentList;
    /**
     * Comment sort order sent with every comment list request; dispatchAction code 8 flips it
     * between 1 and 2.
     */
    int sortOrder = 1;
    /**
     * Set only from the launch extra in onCreate; a null value finishes the activity before any
     * view is wired.
     */
    Joke joke = null;
    /**
     * The one list instance the adapter is built with; the network branches mutate it in place and
     * hand it back through setComments.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    private JokeDetailAdapter adapter;
    /**
     * Sent as the paging cursor with load-more requests; refreshComments sends an empty cursor
     * instead.
     */
    String cursor = "";
    /**
     * Number of the last page merged into comments; reset to 1 by a refresh and raised only when a
     * load-more returns rows.
     */
    int pageIndex = 1;
    private ImageView toTopButton;
    /**
     * Collected flag as last reported by the server in the Collect field; 1 makes the more popup
     * show its pressed icon and alternate text.
     */
    private int collectState = 0;
    private View reportButton;
    /**
     * Reassigned each time the more popup is built, so onClick compares against the buttons of the
     * popup currently open.
     */
    private View collectButton;
    private BackgroundPopup morePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jokedetail_layout);
        initTitleBar(null);
        // The whole Joke travels as a serializable extra under this key, as put there by start.
        joke = (Joke) getIntent().getSerializableExtra("jokeid");
        if (joke == null) {
            finish();
            return;
        }
        avatarView = (CircleImageView) findViewById(R.id.jdetail_icon);
        nameView = (TextView) findViewById(R.id.jdetail_name);
        moreView = (ImageView) findViewById(R.id.jdetail_more);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.jdetail_swipeview);
        commentList = (RecyclerView) findViewById(R.id.jdetail_list);
        toTopButton = (ImageView) findViewById(R.id.jdetail_gototop);
        // The button stays hidden until onScrolled sees that the first visible row is past
        // position 0.
        toTopButton.setVisibility(View.GONE);
        toTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentList.scrollToPosition(0);
            }
        });
        // Needs refreshLayout and commentList, so it must run after the findViewById calls above.
        setupListeners();
        adapter = new JokeDetailAdapter(this, joke, comments);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        commentList.setAdapter(adapter);
        final LineDecoration divider = new LineDecoration(this, LinearLayoutManager.HORIZONTAL,
                getResources().getDimensionPixelSize(R.dimen.line_hight_index),
                getResources().getColor(R.color.line_default));
        // Rows counted as header are the joke's media items plus one. For example, two media items
        // give a header count of 3, so comment rows start at position 3.
        divider.setHeaderCount(joke.medias.size() + 1);
        commentList.addItemDecoration(divider);
        commentList.setItemAnimator(new DefaultItemAnimator());
        adapter.setListener(new JokeDetailAdapter.OnCommentActionListener() {
            @Override
            public void onCommentAction(int what, int pos, int replyPos) {
                dispatchAction(what, pos, replyPos);
            }
        });
        progressWheel = (ProgressWheel) findViewById(R.id.jdetail_progress);
        progressWheel.setText("");
        progressWheel.setOnClickListener(this);
        // Type 3 jokes never show the reward wheel, and update also ignores ticks for them.
        if (joke.type == 3) {
            findViewById(R.id.jdetail_progress_layout).setVisibility(View.GONE);
        }
        bindJokeHeader();
        // Registers for reading-time ticks; onDestroy removes the observer again so a finished
        // activity is not called back.
        ReadTimeTracker.getInstance().addObserver(this);
        banner = createBanner();
        banner.loadAD();
        // The GIF cache and drawable list are static fields of GifImageLoader. Each drawable is
        // stopped and recycled before the list is cleared, so animations left from an earlier
        // screen release their memory instead of only losing the reference.
        if (GifImageLoader.cache != null) {
            GifImageLoader.cache.clear();
        }
        if (GifImageLoader.drawables != null) {
            for (pl.droidsonroids.gif.GifDrawable drawable : GifImageLoader.drawables) {
                if (drawable != null) {
                    drawable.stop();
                    drawable.recycle();
                }
            }
            GifImageLoader.drawables.clear();
        }
    }

    /**
     * Ticks received since the last scroll; onScrolled resets it to 0, and once it passes 5 the
     * ticks stop crediting reading time.
     */
    private int pollCount = 0;

    @Override
    public void update(final Observable o, final Object arg) {
        if (resumed) {
            pollCount++;
            if (joke.type == 3 || pollCount > 5) {
                return;
            }
        } else {
            return;
        }
        TaskManager.getInstance().onReadSecond();
        // View changes are posted with runOnUiThread because views may only be touched on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The wheel layout is shown only when TaskManager reports hasNextJoke as 1, and
                // the wheel angle comes from getRewardAngle.
                findViewById(R.id.jdetail_progress_layout).setVisibility(
                        TaskManager.getInstance().hasNextJoke == 1 ? View.VISIBLE : View.GONE);
                progressWheel.setProgress(TaskManager.getInstance().getRewardAngle());
            }
        });
    }

    private void bindJokeHeader() {
        // Fills the fixed title bar with the author's icon and nickname; the more button opens the
        // popup handled in onClick.
        ImageLoader.getInstance().displayImage(joke.icon, avatarView, ImageOptions.userIconOptions());
        nameView.setText(joke.nickName);
        moreView.setOnClickListener(this);
    }

    private void setupListeners() {
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logInfo(TAG, "setOnRefreshListener()");
                // A pull-to-refresh reloads page 1 with the current sortOrder; the 100 branch of
                // onNetFinished stops the spinner.
                refreshComments();
            }
        });
        commentList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 加载状态：0 空闲，1 加载中，2 没有更多
                if (adapter.getLoadMoreState() == 2) {
                    return;
                } else if (adapter.getLoadMoreState() == 1) {
                    return;
                } else {
                    //滑动到底部
                    if ((newState == RecyclerView.SCROLL_STATE_IDLE) && (lastVisibleItem + 1 == adapter.getItemCount())
                            && comments.size() > 0 && adapter.getLoadMoreState() == 0) {
                        adapter.setLoadMoreState(1);
                        loadMoreComments();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling counts as reading, so it re-enables crediting in update for up to five
                // more ticks.
                pollCount = 0;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Saved for onScrollStateChanged, which sees only the scroll state and not
                // positions.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItemPosition > 0) {
                    toTopButton.setVisibility(View.VISIBLE);
                } else {
                    toTopButton.setVisibility(View.GONE);
                }
            }
        });
        commentList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View view) {
                JZVideoPlayer jzVideoPlayer = (JZVideoPlayer) view.findViewById(R.id.video_view);
                // Acts only when the detached row's player holds the data source that is currently
                // playing. It then releases playback, unless the current player is in full screen,
                // so a video scrolled off screen stops while a full-screen video keeps playing.
                if (jzVideoPlayer != null && cn.jzvd.JZUtils.dataSourceObjectsContainsUri(jzVideoPlayer.dataSourceObjects, cn.jzvd.JZMediaManager.getCurrentDataSource())) {
                    JZVideoPlayer currentJzvd = cn.jzvd.JZVideoPlayerManager.getCurrentJzvd();
                    if (currentJzvd != null && currentJzvd.currentScreen != JZVideoPlayer.SCREEN_WINDOW_FULLSCREEN) {
                        JZVideoPlayer.releaseAllVideos();
                    }
                }
            }

            @Override
            public void onChildViewAttachedToWindow(View view) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back key first, for example to leave full screen; the activity
        // closes only when the player does not handle it.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes update ignore ticks while the screen is not in the foreground.
        resumed = false;
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReadTimeTracker.getInstance().deleteObserver(this);
        // The null check matches the early finish in onCreate, where the banner is never created.
        if (joke != null) {
            // Passes the joke type to TaskManager's reportPending as the screen goes away.
            TaskManager.getInstance().reportPending(joke.type);
            banner.destroy();
        }
    }

    private boolean resumed = false;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Comments are fetched only while the list is empty, so returning from another screen
        // keeps the loaded pages. The joke detail, which carries the collected flag, is reloaded
        // on every resume.
        if (joke != null && comments.size() == 0) {
            refreshLayout.setRefreshing(true);
            refreshComments();
        }
        loadJoke();
    }

    /**
     * Adapter action code for sharing; REPORT_JOKE_PRAISE (7) is the code for liking the joke.
     */
    private static final int ACT_SHARE_JOKE = 6;

    /**
     * Maps adapter action codes to work. index is a position in comments, and replyPos is a
     * position in that comment's replies, used only by code 3. Codes 1 and 3 open the editor in
     * reply mode (type 2); code 3 also pre-fills the reply's author. Code 5 opens it in comment
     * mode (type 1) with the joke id in place of a comment id.
     */
    private void dispatchAction(int what, int index, int replyPos) {
        switch (what) {
            case 1:
                openCommentEditor(2, comments.get(index).cid);
                break;
            case 2:
                loadReplies(index, comments.get(index).cid);
                break;
            case 3:
                showCommentEditor(2, comments.get(index).cid, comments.get(index).replies.get(replyPos));
                break;
            case 4:
                likeComment(index);
                break;
            case 5:
                openCommentEditor(1, joke.jid);
                break;
            case ACT_SHARE_JOKE:
                showShareDialog(joke);
                break;
            case REPORT_JOKE_PRAISE:
                // A like already recorded locally, including one set by the 1000 branch, only
                // shows a message and sends nothing.
                if (joke.isPraise == 1) {
                    showMessage("已经赞过了");
                    return;
                }
                likeJoke();
                break;
            case 8:
                // Re-sorting is ignored while a refresh is running, so two list requests with
                // different orders cannot overlap.
                if (!refreshLayout.isRefreshing()) {
                    if (sortOrder == 1) {
                        sortOrder = 2;
                        refreshLayout.setRefreshing(true);
                    } else {
                        sortOrder = 1;
                        refreshLayout.setRefreshing(true);
                    }
                    refreshComments();
                }
                break;
        }
    }

    private ProgressWheel progressWheel;

    @Override
    public void onClick(View view) {
        if (view == moreView) {
            showMorePopup(moreView);
        } else if (view == reportButton) {
            showReportDialog();
            if (morePopup != null) {
                morePopup.dismiss();
            }
        } else if (view == collectButton) {
            toggleCollect();
            if (morePopup != null) {
                morePopup.dismiss();
            }
        } else if (view == progressWheel) {
            HelpEarnCoinsActivity.start(this);
        }
    }

    private void loadJoke() {
        // Request code 500 is handled by the branch that only reads the Collect field; any parse
        // failure there resets collectState to 0.
        sendRequest(900, 500, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                return HttpUtils.sendRequest(JokeApi.jokeDetailUrl(), JokeApi.jokeDetailParams(joke.jid));
            }
        });
    }

    private void refreshComments() {
        sendRequest(900, 100, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                // Always asks for page 1 with an empty cursor; the 100 branch then replaces the
                // whole list.
                return HttpUtils.sendRequest(JokeApi.jokeCommentUrl(),
                        JokeApi.jokeCommentListParams(joke.jid, sortOrder, "", 1));
            }
        });
    }

    private void loadMoreComments() {
        sendRequest(900, 200, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                return HttpUtils.sendRequest(JokeApi.jokeCommentUrl(),
                        JokeApi.jokeCommentListParams(joke.jid, sortOrder, cursor, pageIndex + 1));
            }
        });
    }

    private void loadReplies(final int pos, final String cid) {
        sendRequest(900, 300, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                HttpResult r = HttpUtils.sendRequest(JokeApi.commentReplyUrl(),
                        JokeApi.commentReplyListParams(cid, 1));
                // retryCount is used to carry the comment position to the 300 branch, which adds
                // the replies to comments at that index.
                r.retryCount = pos;
                return r;
            }
        });
    }

    private void toggleCollect() {
        // Sends action 1 to collect when collectState is 0 and action 2 otherwise; the 400 branch
        // stores the server's new Collect value.
        final int collectAction = collectState == 0 ? 1 : 2;
        sendRequest(900, 400, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                return HttpUtils.sendRequest(JokeApi.collectUrl(), JokeApi.collectParams(joke.jid, collectAction));
            }
        });
    }

    private void likeComment(final int index) {
        sendRequest(900, 600, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                HttpResult r = HttpUtils.sendRequest(JokeApi.reportCommentPraiseUrl(),
                        JokeApi.reportCommentPraiseParams(comments.get(index).cid));
                // The comment index rides in retryCount so the 600 branch knows which comment's
                // praiseCount to raise.
                r.retryCount = index;
                return r;
            }
        });
    }

    private void commentOnJoke(final String jid, final String content) {
        sendRequest(900, 700, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                return HttpUtils.sendRequest(JokeApi.publishCommentUrl(),
                        JokeApi.publishCommentParams(jid, content));
            }
        });
    }

    /**
     * replyDraft.toUserId is read when the task runs, and cid is put in location so the 800 branch
     * can find the comment to attach the draft to.
     */
    private void replyToComment(final String cid, final String content) {
        sendRequest(900, 800, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                HttpResult r = HttpUtils.sendRequest(JokeApi.publishReplyUrl(),
                        JokeApi.publishReplyParams(cid, content, replyDraft.toUserId));
                r.location = cid;
                return r;
            }
        });
    }

    /**
     * Runs after a share activity returns RESULT_OK; the 900 branch then raises shareCount. The
     * report kind is "1" here, "2" for a like and "3" for the complaint dialog.
     */
    private void shareJoke() {
        sendRequest(900, 900, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                return HttpUtils.sendRequest(JokeApi.reportJokeUrl(),
                        JokeApi.reportParams(joke.jid, "1", null));
            }
        });
    }
    private static final int REPORT_JOKE_PRAISE = 7;
    private void likeJoke() {
        sendRequest(900, 1000, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                return HttpUtils.sendRequest(JokeApi.reportJokeUrl(),
                        JokeApi.reportParams(joke.jid, "2", null));
            }
        });
    }

    /**
     * Parses the reply for each request code. Most branches treat the reply as successful when the
     * Error key is missing or empty; otherwise they show Error and return before touching the
     * adapter. The 500 branch reads Collect without checking Error.
     */
    @Override
    public void onNetFinished(int requestId, int requestCode, HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);
        Logger.logInfo(TAG, "subWhat=" + requestCode + ",StatusCode=" + result.statusCode +
                ",result.HtmlContents=" + result.htmlContents);
        switch (requestCode) {
            case 100:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        // The list is cleared only after the reply is known to be free of errors,
                        // so a failed refresh keeps the comments already shown.
                        comments.clear();
                        pageIndex = 1;
                        JSONArray jsonComments = json.getJSONArray("CommentList");
                        for (int i = 0; i < jsonComments.length(); i++) {
                            comments.add(new Comment(jsonComments.getJSONObject(i)));
                        }
                    } else {
                        showMessage(json.getString("Error"));
                        refreshLayout.setRefreshing(false);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshLayout.setRefreshing(false);
                adapter.setComments(comments, sortOrder);
                adapter.notifyDataSetChanged();
                // An empty first page marks state 2 (no more) right away, so scrolling to the
                // bottom never asks for page 2.
                if (comments.size() > 0) {
                    adapter.setLoadMoreState(0);
                } else {
                    adapter.setLoadMoreState(2);
                }
                break;
            case 200:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        JSONArray jsonComments = json.getJSONArray("CommentList");
                        if (jsonComments.length() > 0) {
                            pageIndex++;
                            for (int i = 0; i < jsonComments.length(); i++) {
                                comments.add(new Comment(jsonComments.getJSONObject(i)));
                            }
                        } else {
                            // An empty page marks the end and returns without touching the list,
                            // and pageIndex stays as it was.
                            adapter.setLoadMoreState(2);
                            showMessage("人家也是有底线的");
                            return;
                        }
                    } else {
                        showMessage(json.getString("Error"));
                        // Going back to state 0 lets the next idle scroll at the bottom retry the
                        // same page.
                        adapter.setLoadMoreState(0);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setComments(comments, sortOrder);
                adapter.setLoadMoreState(0);
                break;
            case 300:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        JSONArray replies = json.getJSONArray("ReplyList");
                        // retryCount holds the comment position set in loadReplies, and the parsed
                        // replies are added to that comment.
                        comments.get(result.retryCount).addReplies(replies);
                    } else {
                        showMessage(json.getString("Error"));
                        adapter.setLoadMoreState(0);
                        return;
                    }
                } catch (Exception e) {
                }
                adapter.setComments(comments, sortOrder);
                adapter.setLoadMoreState(0);
                break;
            case 400:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        if (json.has("Message") &&
                                !TextUtils.isEmpty(json.getString("Message"))) {
                            showMessage(json.getString("Message"));
                        }
                        // Stored so the next toggleCollect sends the opposite action and the next
                        // more popup shows the matching label.
                        collectState = json.getInt("Collect");
                    } else {
                        showMessage(json.getString("Error"));
                        return;
                    }
                } catch (Exception e) {
                }
                break;
            case 500:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    collectState = json.getInt("Collect");
                } catch (Exception e) {
                    collectState = 0;
                }
                break;
            case 600:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage("点赞成功");
                        // The count is raised locally rather than refetched; retryCount is the
                        // comment index set in likeComment.
                        comments.get(result.retryCount).praiseCount += 1;
                        adapter.setComments(comments, sortOrder);
                        adapter.notifyDataSetChanged();
                    } else {
                        showMessage(json.getString("Error"));
                        return;
                    }
                } catch (Exception e) {
                }
                break;
            case 700:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage("评论成功");
                        // Only the joke's comment count changes here; the new comment appears
                        // after the next refresh.
                        joke.commentCount += 1;
                        adapter.setComments(comments, sortOrder);
                        adapter.notifyDataSetChanged();
                        AdConfig.getInstance().commentInAllAds(joke.jid);
                    } else {
                        showMessage(json.getString("Error"));
                        return;
                    }
                } catch (Exception e) {
                }
                break;
            case 800:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage("回复成功");
                        if (replyDraft != null) {
                            for (int i = 0; i < comments.size(); i++) {
                                // Every comment whose cid equals the one stored in location gets
                                // the draft reply and one more to its replyCount.
                                if (comments.get(i).cid.equals(result.location)) {
                                    comments.get(i).replies.add(replyDraft);
                                    comments.get(i).replyCount++;
                                }
                            }
                        }
                        adapter.setComments(comments, sortOrder);
                        adapter.notifyDataSetChanged();
                    } else {
                        showMessage(json.getString("Error"));
                        return;
                    }
                } catch (Exception e) {
                }
                break;
            case 900:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        joke.shareCount += 1;
                        adapter.setComments(comments, sortOrder);
                        adapter.notifyDataSetChanged();
                        AdConfig.getInstance().shareInAllAds(joke.jid);
                    } else {
                        showMessage(json.getString("Error"));
                    }
                } catch (Exception e) {
                }
                break;
            case 1000:
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (!json.has("Error") ||
                            TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage("点赞成功");
                        joke.praiseCount += 1;
                        // Marks the joke as liked so dispatchAction code 7 stops sending further
                        // likes.
                        joke.isPraise = 1;
                        adapter.setComments(comments, sortOrder);
                        adapter.notifyDataSetChanged();
                        AdConfig.getInstance().praiseInAllAds(joke.jid);
                    } else {
                        showMessage(json.getString("Error"));
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    private BackgroundPopup commentPopup;

    /**
     * Builds a new popup on every open and wires both of its buttons to onClick.
     */
    private void showMorePopup(View anchor) {
        morePopup = new BackgroundPopup(this, R.layout.view_more_prpupwindow_layout);
        morePopup.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reportButton = morePopup.getContentView().findViewById(R.id.pmore_report_layout);
        collectButton = morePopup.getContentView().findViewById(R.id.pmore_collect_layout);
        morePopup.setFocusable(true);
        collectButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        if (collectState == 1) {
            ImageView collectImage = (ImageView) morePopup.getContentView().findViewById(R.id.pmore_collect_icon);
            collectImage.setImageResource(R.drawable.collect_pressed);
            TextView collectText = (TextView) morePopup.getContentView().findViewById(R.id.pmore_collect_text);
            collectText.setText("取消收藏");
        }
        morePopup.showAsDropDown(anchor);
    }

    RadioGroup reportGroup;

    /**
     * The chosen radio button becomes a reason code from 1 to 4. With no button checked, reason
     * stays null and no report is sent.
     */
    private void showReportDialog() {
        View v = getLayoutInflater().inflate(R.layout.view_morereport_checkbox, null);
        reportGroup = (RadioGroup) v.findViewById(R.id.report);
        new BaseDialog.Builder(this).setTitle("举报").setContentView(v).
                setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String reason = null;
                        if (reportGroup.getCheckedRadioButtonId() == R.id.report_laji) {
                            reason = "1";
                        } else if (reportGroup.getCheckedRadioButtonId() == R.id.report_huangse) {
                            reason = "3";
                        } else if (reportGroup.getCheckedRadioButtonId() == R.id.report_qita) {
                            reason = "4";
                        } else if (reportGroup.getCheckedRadioButtonId() == R.id.report_weifa) {
                            reason = "2";
                        }
                        if (!TextUtils.isEmpty(reason)) {
                            ReportService.reportJoke(JokeDetailActivity.this, joke.jid, "3", reason, "举报成功");
                        }
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    private BackgroundPopup sharePopup;

    private void openCommentEditor(final int type, final String cid) {
        showCommentEditor(type, cid, null);
    }

    private Comment.Reply replyDraft;

    private void showCommentEditor(final int type, final String cid, final Comment.Reply reply) {
        commentPopup = new BackgroundPopup(this, R.layout.view_comment_edittext_layout);
        commentPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commentPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentPopup.setFocusable(true);
        final EditText editText = (EditText) commentPopup.getContentView().findViewById(R.id.jdetail_edittext);
        TextView submitButton = (TextView) commentPopup.getContentView().findViewById(R.id.jdetail_sunmit);
        replyDraft = Comment.Reply.createReply("", reply);
        if (!TextUtils.isEmpty(replyDraft.toUserName)) {
            replyPrefix = "@" + replyDraft.toUserName + " ";
        } else {
            replyPrefix = "";
        }
        editText.setText(replyPrefix);
        editText.setSelection(replyPrefix.length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting into the prefix clears the whole text and the reply target, which turns
                // the reply into one addressed to the comment itself. For example, with prefix
                // "@Ann " (5 chars), cutting the text to 4 chars clears it. replyPrefix is emptied
                // before setText so the nested watcher call, 0 < 0, stops there.
                if (s.toString().length() < replyPrefix.length()) {
                    replyPrefix = "";
                    editText.setText("");
                    if (replyDraft != null) {
                        replyDraft.toUserId = "";
                        replyDraft.toUserName = "";
                    }
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-logged-in users get a message and the popup closes without sending.
                CurrentUser.getInstance();
                if (!CurrentUser.isLoggedIn()) {
                    commentPopup.dismiss();
                    showMessage("请先登录");
                    return;
                }
                if (type == 1) {
                    String content = editText.getText().toString();
                    if (!TextUtils.isEmpty(content)) {
                        commentOnJoke(cid, content);
                    }
                } else if (type == 2) {
                    String content = editText.getText().toString();
                    // The prefix is stripped before sending, so "@Ann hi" is posted as "hi". The
                    // same text is stored in replyDraft, which the 800 branch appends to the
                    // comment.
                    if (content.startsWith(replyPrefix)) {
                        content = content.substring(replyPrefix.length(), content.length());
                    }
                    if (!TextUtils.isEmpty(content)) {
                        replyDraft.content = content;
                        replyToComment(cid, content);
                    }
                }
                // The popup closes even when the text was empty and nothing was sent.
                commentPopup.dismiss();
            }
        });
        commentPopup.showAtLocation((View) findViewById(R.id.jdetail_swipeview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        showKeyboard();
    }

    private void showKeyboard() {
        // Waits 100 ms so the popup's text field is on screen before the soft keyboard is toggled;
        // the timer cancels itself after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Each of the four share targets starts a share activity with request code 900;
     * onActivityResult matches that code to report the share.
     */
    private void showShareDialog(final Joke joke) {
        sharePopup = new BackgroundPopup(this, R.layout.view_share_layout);
        sharePopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePopup.setAnimationStyle(R.style.pop_anim);
        sharePopup.getContentView().findViewById(R.id.share_qq).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(JokeDetailActivity.this, 900,
                        QQEntryActivity.createShareBundle(joke));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_zone).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(JokeDetailActivity.this, 900,
                        QQEntryActivity.createQzoneShareBundle(joke));
            }
        });

        sharePopup.getContentView().findViewById(R.id.share_wx).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(JokeDetailActivity.this, 900,
                        WXEntryActivity.createShareBundle(joke));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_quan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(JokeDetailActivity.this, 900,
                        WXEntryActivity.createMomentsShareBundle(joke));
            }
        });
        TextView messageView = (TextView) sharePopup.getContentView().findViewById(R.id.share_tip);
        messageView.setText("分享即可获得金币");
        sharePopup.showAtLocation((View) findViewById(R.id.jdetail_swipeview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from a share activity counts; other request codes and cancelled
        // shares are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 900) {
            shareJoke();
        }
    }

    /**
     * Entry point for other screens; the Joke must be serializable because it travels whole in the
     * intent extra.
     */
    public static void start(Activity context, Joke joke) {
        Intent intent = new Intent(context, JokeDetailActivity.class);
        intent.putExtra("jokeid", joke);
        context.startActivity(intent);
    }

    private String replyPrefix = "";
    private BannerView banner;

    /**
     * Creates the banner, sets its refresh interval to 30 and adds it to the bannerContainer
     * layout. The listener only logs when an ad arrives or fails to load; onCreate calls loadAD,
     * and onDestroy destroys the banner.
     */
    private BannerView createBanner() {
        FrameLayout fl = (FrameLayout) this.findViewById(R.id.bannerContainer);
        BannerView bv = new BannerView(this, ADSize.BANNER, "YOUR_APP_ID", "YOUR_BANNER_POS_ID");
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                Log.i(
                        "AD_DEMO",
                        String.format("Banner onNoAD，eCode = %d, eMsg = %s", error.getErrorCode(),
                                error.getErrorMsg()));
            }

            @Override
            public void onADReceiv() {
                Log.i("AD_DEMO", "ONBannerReceive");
            }
        });
        fl.addView(bv);
        return bv;
    }
}
