/*
 * Shows a swipe-to-refresh list of jokes kept in the shared AdConfig.getInstance().bannerAds.jokes
 * list, which the adapter is also given. Each network reply first updates that shared list, then
 * hands it back to the adapter. Taps reported by the adapter go through handleAction, which opens
 * ads or details, posts likes, or shows the comment and share popups. Every request is sent with
 * data type 613 and its own request code: 100 refresh, 200 load more, 300 comment, 400 like, 500
 * share report. onNetFinished switches on that code. After a list reply, native express ads are
 * requested and added to the adapter. Share results come back through onActivityResult, carrying
 * the list position.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.helper.DownloadHelper;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.util.PageRouter;
import com.galmevik.duanzi.view.adapter.ActionListener;
import com.galmevik.duanzi.view.adapter.FeedAdapter;
import com.galmevik.duanzi.view.base.BaseFragment;
import com.galmevik.duanzi.view.widget.DividerItemDecoration;
import com.galmevik.duanzi.widget.BackgroundPopup;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ad listener so the NativeExpressAD created in loadAds calls back into this
 * fragment.
 */
public class HomeJokeFragment extends BaseFragment implements NativeExpressAD.NativeExpressADListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FeedAdapter adapter;
    /**
     * Replaced on every showCommentInput call; the send button's listener dismisses whatever popup
     * this field holds at click time.
     */
    private BackgroundPopup commentPopup;
    private BackgroundPopup sharePopup;
    /**
     * Built lazily on the first loadAds call and reused for every later load.
     */
    private NativeExpressAD adLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_index_layout, container, false);
        refreshLayout = v.findViewById(R.id.index_srlayout);
        recyclerView = v.findViewById(R.id.index_recycleview);
        // Safe before the adapter exists, because the refresh and scroll listeners only read the
        // adapter when they fire.
        setupListeners();
        // The adapter starts with the same shared list object that onNetFinished later passes to
        // setJokes.
        adapter = new FeedAdapter(getActivity(), AdConfig.getInstance().bannerAds.jokes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                LinearLayoutManager.HORIZONTAL, getResources().getDimensionPixelSize(R.dimen.line_hight_index),
                getResources().getColor(R.color.line_default)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter reports a tap as an action code, the row's index in the shared list, and
        // bgPosition, the image index that code 117 checks.
        adapter.setActionListener(new ActionListener() {
            @Override
            public void onAction(int actionType, int position, int bgPosition) {
                handleAction(actionType, position, bgPosition);
            }
        });
        return v;
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Looks the joke up by position; an out-of-range position throws, the exception is swallowed,
     * joke stays null and the tap is ignored.
     */
    private void handleAction(final int actionType, final int position, final int bgPosition) {
        Joke tmpJoke = null;
        try {
            tmpJoke = AdConfig.getInstance().bannerAds.jokes.get(position);
        } catch (Exception ex) {}
        final Joke joke = tmpJoke;
        if (joke == null) return;
        // Codes: 115 opens ad content, 114 downloads when clickType is 2, 110 comments, 111
        // shares, 112 likes, and 113 and 117 open the detail screen.
        switch (actionType) {
            case 115: {
                openJokeContent(joke);
            }
            break;
            case 114: {
                if (joke.clickType == 2)
                    DownloadHelper.downloadApp(joke);
            } break;
            case 110: {
                showCommentInput(joke.jid, position);
            }
            break;
            case 111: {
                showShareMenu(position, joke);
            }
            // A joke already marked praised (isPraise == 1) is not re-sent; otherwise action "2"
            // is posted through LikeJokeTabTask and answered as request 400.
            break;
            case 112: {
                if (joke.isPraise == 1) {
                    showMessage("已经赞过了");
                } else {
                    sendJokeAction(joke.jid, "2", position);
                }
            }
            break;
            case 113: {
                JokeDetailActivity.start(getActivity(), joke);
            }
            break;
            case 117: {
                if (joke.getImageUrl(bgPosition) != null) {
                    JokeDetailActivity.start(getActivity(), joke);
                } else {
                    JokeDetailActivity.start(getActivity(), joke);
                }
            }
            break;
        }
    }

    /**
     * Picks the target by clickType: 2 downloads the app, 4 opens cpcClickUrl in a web view, and 1
     * opens the ad detail by adId. Any other value opens nothing, yet the click is still reported
     * below.
     */
    private void openJokeContent(final Joke joke) {
        if (joke.clickType == 2)
            DownloadHelper.downloadApp(joke);
        else if (joke.clickType == 4) {
            PageRouter.openPage(getActivity(), WebViewActivity.TAG, joke.cpcClickUrl);
        } else if (joke.clickType == 1) {
            PageRouter.openPage(getActivity(), AdDetailActivity.TAG, joke.adId);
        }
        ReportService.reportAdClick(getActivity(), joke.adId, joke.placeId);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Auto-refreshes only when the fragment becomes visible, the rate limiter reports a long
        // enough gap, and the list is still empty.
        if (hidden == false && RateLimiter.getInstance().hasRecordedLongTime()) {
            if (AdConfig.getInstance().bannerAds.jokes.size() == 0) {
                // Posting to the view queue defers starting the spinner and the request until
                // after the current frame.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        requestRefresh();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-binds and redraws the shared list on each resume, so changes made to it while the
        // fragment was paused are shown.
        adapter.setJokes(AdConfig.getInstance().bannerAds.jokes);
        adapter.notifyDataSetChanged();
    }

    private void setupListeners() {
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logInfo("HomeJokeFragment", "setOnRefreshListener()");
                requestRefresh();
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll step so the idle callback knows which row was last on
            // screen.
            int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Example: with 20 adapter items and the last visible index at 19, 19 + 1 ==
                    // 20 starts paging. Mid-list positions do not.
                    if (lastVisiblePosition + 1 == adapter.getItemCount()) {
                        // No paging while the shared list is empty, so the first page must come
                        // from a refresh.
                        if (AdConfig.getInstance().bannerAds.jokes.size() > 0) {
                            // State 1 is set before the request. The reply resets it to 0, or sets
                            // 2 when the server returns no more jokes.
                            adapter.setLoadState(1);
                            loadMore();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void requestRefresh() {
        // Each request helper here sends data type 613 with a distinct request code.
        // Objects.requireNonNull throws NullPointerException if the base fragment has no
        // presenter.
        sendRequest(613, 100, new RefreshJokeTabTask(this, Objects.requireNonNull(getPresenter())));
    }

    private void loadMore() {
        sendRequest(613, 200, new LoadMoreJokeTabTask(this, Objects.requireNonNull(getPresenter())));
    }

    private void submitComment(String jid, String content, int pos) {
        sendRequest(613, 300, new SubmitCommentTask(this, Objects.requireNonNull(getPresenter()), jid, content));
    }

    private void sendJokeAction(String jid, String action, int pos) {
        sendRequest(613, 400, new LikeJokeTabTask(this, Objects.requireNonNull(getPresenter()), jid, action));
    }

    private void reportShare(int pos) {
        // Reads the joke by index with no bounds check; handleShareResult range-checks the
        // position before calling this.
        Joke joke = AdConfig.getInstance().bannerAds.jokes.get(pos);
        sendRequest(613, 500, new ReportShareTask(this, Objects.requireNonNull(getPresenter()), joke));
    }

    @Override
    public void onNetFinished(int dataType, int requestType, HttpUtils.HttpResult result) {
        super.onNetFinished(dataType, requestType, result);
        // The raw status and body are logged for every reply, before the switch.
        Logger.logInfo("HomeJokeFragment", "result.StatusCode=" + result.statusCode + ",result.HtmlContents=" + result.htmlContents);
        switch (requestType) {
            case 100: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    // A non-empty Error field is shown and stops the spinner; this return skips
                    // loading ads.
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                        refreshLayout.setRefreshing(false);
                        return;
                    }
                    JSONArray arr = obj.getJSONArray("JokeList");
                    // An empty page leaves the current list as it is and only shows a message.
                    if (arr.length() == 0) {
                        showMessage("人家现在有点忙！");
                        refreshLayout.setRefreshing(false);
                        return;
                    } else {
                        // Mode 1 for a refresh, versus 2 for load more, tells parseImageAds how to
                        // merge the page into the shared list.
                        AdConfig.getInstance().parseImageAds(result.htmlContents, 1);
                        adapter.setJokes(AdConfig.getInstance().bannerAds.jokes);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadAds();
                refreshLayout.setRefreshing(false);
            } break;
            case 200: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                        // Resets the load state to 0 so a later scroll to the bottom can try
                        // again.
                        adapter.setLoadState(0);
                        return;
                    }
                    JSONArray arr = obj.getJSONArray("JokeList");
                    if (arr.length() == 0) {
                        showMessage("我也是有底线的！");
                        // State 2 plus a redraw when a load-more page comes back empty.
                        adapter.setLoadState(2);
                        adapter.notifyDataSetChanged();
                        return;
                    } else {
                        AdConfig.getInstance().parseImageAds(result.htmlContents, 2);
                        adapter.setJokes(AdConfig.getInstance().bannerAds.jokes);
                        adapter.setLoadState(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure also returns the state to 0, so paging can be retried.
                    adapter.setLoadState(0);
                }
                loadAds();
            } break;
            case 300: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                        return;
                    }
                    showMessage("提交成功");
                    // result.location holds the id of the joke the reply refers to; comment uses
                    // it to update that joke in the shared list.
                    AdConfig.getInstance().bannerAds.comment(result.location);
                    adapter.setJokes(AdConfig.getInstance().bannerAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {}
            } break;
            case 400: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                        return;
                    }
                    showMessage("点赞成功");
                    // LikeJokeTabTask puts the jid into location, so praise marks that joke. Once
                    // marked, case 112 shows a message instead of re-sending.
                    AdConfig.getInstance().bannerAds.praise(result.location);
                    adapter.setJokes(AdConfig.getInstance().bannerAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {}
            } break;
            case 500: {
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                        return;
                    }
                    showMessage("点赞成功");
                    // Reply to the post-share report raises the share count.
                    AdConfig.getInstance().bannerAds.share(result.location);
                    adapter.setJokes(AdConfig.getInstance().bannerAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {}
            } break;
        }
    }

    private void showCommentInput(final String jid, final int pos) {
        // A new popup is built on each call. INPUT_METHOD_NEEDED and ADJUST_RESIZE keep the input
        // row above the soft keyboard, and focusable lets the EditText take typing.
        commentPopup = new BackgroundPopup(getActivity(), R.layout.view_comment_edittext_layout);
        commentPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commentPopup.setInputMethodMode(BackgroundPopup.INPUT_METHOD_NEEDED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentPopup.setFocusable(true);
        final EditText editText = commentPopup.getContentView().findViewById(R.id.jdetail_edittext);
        TextView sendButton = commentPopup.getContentView().findViewById(R.id.jdetail_sunmit);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismissing. The popup then closes even when the user is
                // logged out or the text is empty, and the typed text is discarded.
                String sendContent = editText.getText().toString();
                commentPopup.dismiss();
                if (!CurrentUser.getInstance().isLoggedIn()) {
                    showMessage("请先登录");
                    return;
                }
                if (TextUtils.isEmpty(sendContent)) {
                    return;
                }
                submitComment(jid, sendContent, pos);
            }
        });
        // Anchored to the fragment's root view at the bottom, full width; the keyboard timer
        // starts right after.
        commentPopup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        showKeyboard();
    }

    /**
     * The keyboard toggle is delayed 100 ms so the popup window exists and has focus first; the
     * activity is taken now, as the fragment may be detached by then, and the timer ends after it.
     */
    private void showKeyboard() {
        final Activity activity = getActivity();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 100);
    }

    private void showShareMenu(final int pos, final Joke joke) {
        // Each of the four targets launches its entry activity with request code 613 and the args
        // from buildShareArgs. The position then comes back to onActivityResult.
        sharePopup = new BackgroundPopup(getActivity(), R.layout.view_share_layout);
        sharePopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePopup.setAnimationStyle(R.style.pop_anim);
        sharePopup.getContentView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(getActivity(), 613, QQEntryActivity.createShareBundle(joke), buildShareArgs(pos));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(getActivity(), 613, QQEntryActivity.createQzoneShareBundle(joke), buildShareArgs(pos));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(getActivity(), 613, WXEntryActivity.createShareBundle(joke), buildShareArgs(pos));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(getActivity(), 613, WXEntryActivity.createMomentsShareBundle(joke), buildShareArgs(pos));
            }
        });
        TextView tipView = sharePopup.getContentView().findViewById(R.id.share_tip);
        // The tip label text is set here on each call.
        tipView.setText("分享即可获得金币");
        sharePopup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; the request code is not checked, so any OK result with a
        // Position extra is reported as a share.
        if (resultCode == Activity.RESULT_OK) {
            handleShareResult(data);
        }
    }

    /**
     * These extras come back in onActivityResult; "Position" selects the joke whose share is reported.
     */
    private Bundle buildShareArgs(int pos) {
        Bundle args = new Bundle();
        args.putInt("DataType", 613);
        args.putInt("Position", pos);
        return args;
    }

    /**
     * Only the -1 default and a position the list no longer has (a new process) are skipped, so
     * sharing any joke, the first included, is reported.
     */
    private void handleShareResult(Intent data) {
        if (data != null && data.getExtras() != null) {
            int pos = data.getExtras().getInt("Position", -1);
            if (pos >= 0 && pos < AdConfig.getInstance().bannerAds.jokes.size()) {
                // Reads the extra a second time; the value is the same pos that was just
                // range-checked.
                reportShare(data.getExtras().getInt("Position", -1));
            }
        }
    }

    private void loadAds() {
        if (adLoader == null) {
            // Full width with automatic height, so the ad's size comes from its rendered content.
            ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
            adLoader = new NativeExpressAD(getContext(), adSize, "YOUR_APP_ID", "YOUR_POS_ID", this);
        }
        // Each successful refresh or load-more page requests 3 more ads, which onADLoaded appends
        // to the adapter.
        adLoader.loadAD(3);
    }

    @Override
    public void onNoAD(AdError error) {

    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        Logger.logInfo("HomeJokeFragment", "onADLoaded");
        // Appends the delivered ad views to the adapter alongside the jokes.
        adapter.addAds(list);
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {

    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {

    }

    @Override
    public void onADExposure(NativeExpressADView adView) {

    }

    @Override
    public void onADClicked(NativeExpressADView adView) {

    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        // The null check guards callbacks that arrive before onCreateView has built the adapter.
        if (adapter != null) {
            adapter.removeAd(adView);
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {

    }
}
