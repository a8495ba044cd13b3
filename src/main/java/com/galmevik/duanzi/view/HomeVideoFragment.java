/*
 * Shows a pull-to-refresh, endless-scroll feed of jokes backed by the shared list
 * AdConfig.getInstance().videoAds.jokes, which FeedAdapter renders and every network result
 * rewrites. A swipe, or stopping at the last item, sends a list request through the presenter's
 * sendRequest. onNetFinished then parses the JSON, merges it into the shared list with
 * parseVideoAds, rebinds the adapter and asks the native ad SDK for ads, which onADLoaded hands to
 * the adapter. Taps from the adapter go to handleItemAction, which opens the comment and share
 * popups or sends like, comment and share reports. Those results come back through the same
 * onNetFinished switch on whatCode. onCreateView must run first, since most other methods use
 * recyclerView, refreshLayout or adapter.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the native express ad listener itself, so the SDK calls back into this fragment. Only
 * onADLoaded and onADClosed act; the other callbacks are left empty.
 */
public class HomeVideoFragment extends BaseFragment implements NativeExpressAD.NativeExpressADListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the shared jokes list by reference. Every change to that list is followed by setJokes
     * and a notify so the rows match it.
     */
    private FeedAdapter adapter;
    /**
     * A new popup is built and stored on each showCommentInput call. The send button's listener
     * reads this field when it is clicked, not when it is built.
     */
    private BackgroundPopup commentPopup;
    private BackgroundPopup sharePopup;

    /**
     * Created on the first loadAds call and reused afterwards, so every refresh and load-more asks
     * the same loader for ads.
     */
    private NativeExpressAD nativeAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_index_layout, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.index_srlayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.index_recycleview);
        // Must come after both findViewById calls, since setupViews configures those two views.
        // The scroll listener it installs reads adapter only once scrolling starts, after the
        // adapter below exists.
        setupViews();

        // The adapter is given the shared list itself. parseVideoAds later changes that list in
        // place, and setJokes plus a notify redraws it.
        adapter = new FeedAdapter(getActivity(), AdConfig.getInstance().videoAds.jokes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL,
                getResources().getDimensionPixelSize(R.dimen.line_hight_index),
                getResources().getColor(R.color.line_default)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());//change add or delete action
        // The adapter reports each tap as an action code, the adapter position and, for image
        // taps, the image index.
        adapter.setActionListener(new ActionListener() {
            @Override
            public void onAction(int action, int position, int imageIndex) {
                handleItemAction(action, position, imageIndex);
            }
        });

        return rootView;
    }

    /**
     * Jumps straight to the first row without smooth scrolling; recyclerView must already exist.
     */
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Maps adapter action codes to handlers: 110 comment, 111 share, 112 like, 113 and 117 detail,
     * 114 download, 115 open. Any other code falls to default and does nothing. For example,
     * action 112 on a joke whose isPraise is 1 only shows a message; otherwise it sends likeType
     * "2".
     */
    private void handleItemAction(int actionCode, int position, int imageIndex) {
        Joke joke = null;
        try {
            // position is an adapter position used as an index into the shared list. An index out of
            // range throws and leaves joke null, so a stale position does nothing.
            joke = AdConfig.getInstance().videoAds.jokes.get(position);
        } catch (Exception e) {

        }
        if (joke == null) {
            return;
        }

        switch (actionCode) {
            case 110://评论
                showCommentInput(joke.jid, position);
                break;
            case 111://分享
                showShareDialog(position, joke);
                break;
            case 112://点赞
                if (joke.isPraise == 1) {
                    showMessage("已经赞过了");
                } else {
                    likeJoke(joke.jid, "2", position);
                }
                break;
            case 113://详情
                JokeDetailActivity.start(getActivity(), joke);
                break;
            case 114:
                // Code 114 acts only for clickType 2, while code 115 routes every click type
                // through openJokeItem.
                if (joke.clickType == 2) {//download app
                    DownloadHelper.downloadApp(joke);
                }
                break;
            case 115:
                openJokeItem(joke);
                break;
            case 117:
                if(joke.getImageUrl(imageIndex) != null){
                    JokeDetailActivity.start(getActivity(), joke);
                }else{
                    JokeDetailActivity.start(getActivity(), joke);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Chooses the target from clickType: 1 inner ad page, 2 app download, 3 video ad by
     * orientation, 4 web page with cpcClickUrl. The click is reported for every clickType, even
     * one no branch matches or a video whose radioType is neither 1 nor 2.
     */
    private void openJokeItem(Joke joke) {
        if (joke.clickType == 2) {//download app
            DownloadHelper.downloadApp(joke);
        } else if (joke.clickType == 4) {//web
            PageRouter.openPage(getActivity(), WebViewActivity.TAG, joke.cpcClickUrl);
        } else if (joke.clickType == 1) {//inner
            PageRouter.openPage(getActivity(), AdDetailActivity.TAG, joke.adId);
        } else if (joke.clickType == 3) {//video ad
            if (joke.radioType == 1) {//landscape
                AdVideoLandscapeActivity.start(getActivity(), joke);
            } else if (joke.radioType == 2) {//portrait
                AdVideoPortraitActivity.start(getActivity(), joke);
            }
        }
        ReportService.reportAdClick(getActivity(), joke.adId, joke.placeId);//report ad click
    }

    /**
     * Runs when the fragment is shown or hidden by a fragment transaction. It refreshes only when
     * becoming visible, when RateLimiter reports a long recorded time, and when the shared list is
     * empty.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && RateLimiter.getInstance().hasRecordedLongTime()) {
            if (AdConfig.getInstance().videoAds.jokes.size() == 0) {
                // Posting queues the work on the main thread behind pending view work.
                // setRefreshing(true) only shows the spinner and does not call onRefresh, so
                // refreshJokes is called directly.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        refreshJokes();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume, so changes made to the shared list while the fragment was
        // paused appear.
        adapter.setJokes(AdConfig.getInstance().videoAds.jokes);
        adapter.notifyDataSetChanged();
    }

    private void setupViews() {
        // The refresh spinner cycles through these four colours.
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light), getResources()
                        .getColor(android.R.color.holo_orange_light), getResources()
                        .getColor(android.R.color.holo_red_light));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logInfo("HomeVideoFragment", "setOnRefreshListener()");
                refreshJokes();
            }
        });
        // Records the last visible row on each scroll. When scrolling stops on the adapter's final
        // row, it starts loading more; with 21 items, stopping with position 20 visible triggers
        // it.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {//加载更多
                    // Skipped while the list is empty, leaving the first fill to refresh.
                    if (AdConfig.getInstance().videoAds.jokes.size() > 0) {
                        // Load state 1 is set before the request; onNetFinished later sets it back
                        // to 0, or to 2 when nothing more came.
                        adapter.setLoadState(1);
                        loadMoreJokes();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager set in onCreateView.
                lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }

        });
    }

    /**
     * Builds the list request from the paging cursors (maxId, minId, maxTime, minTime) and adStart
     * in the shared state. It differs from loadMoreJokes only in the argument 1 instead of 2 and
     * whatCode 100 instead of 200.
     */
    private void refreshJokes() {
        // All requests from this fragment use data type 612. The second number is the whatCode
        // that onNetFinished switches on: 100 refresh, 200 load more, 300 comment, 400 like, 500
        // the call from reportShare.
        sendRequest(612, 100, Objects.requireNonNull(getPresenter()).new RequestTask() {

            @Override
            public HttpResult prepareResponse(HttpResult result) {
                sendStart = false;
                String url = JokeApi.jokeListNewUrl();
                String params = JokeApi.jokeListNewParams(AdConfig.getInstance().videoAds.maxId, AdConfig.getInstance().videoAds.minId,
                        AdConfig.getInstance().videoAds.maxTime, AdConfig.getInstance().videoAds.minTime,
                        AdConfig.getInstance().adStart, 1, 3);
                Logger.logInfo("HomeVideoFragment", "params=" + params);
                // The incoming result argument is ignored; the HTTP response becomes the result
                // passed to onNetFinished.
                return HttpUtils.sendRequest(url, params);
            }
        });
    }

    private void loadMoreJokes() {
        sendRequest(612, 200, Objects.requireNonNull(getPresenter()).new RequestTask() {

            @Override
            public HttpResult prepareResponse(HttpResult result) {
                sendStart = false;
                String url = JokeApi.jokeListNewUrl();
                String params = JokeApi.jokeListNewParams(AdConfig.getInstance().videoAds.maxId, AdConfig.getInstance().videoAds.minId,
                        AdConfig.getInstance().videoAds.maxTime, AdConfig.getInstance().videoAds.minTime,
                        AdConfig.getInstance().adStart, 2, 3);
                Logger.logInfo("HomeVideoFragment", "params=" + params);
                return HttpUtils.sendRequest(url, params);
            }
        });
    }

    /**
     * onNetFinished receives only the HttpResult, so the joke id is carried in result.location to
     * say which joke the comment belongs to.
     */
    private void submitComment(final String jokeID, final String content, final int position) {
        sendRequest(612, 300, Objects.requireNonNull(getPresenter()).new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                result = HttpUtils.sendRequest(JokeApi.publishCommentUrl(), JokeApi.publishCommentParams(jokeID, content));
                result.location = jokeID;
                return result;
            }
        });
    }

    /**
     * Uses the same report endpoint as reportShare, which sends type "1"; here likeType comes from
     * handleItemAction as "2".
     */
    private void likeJoke(String jid, String likeType, final int position) {//code=400
        sendRequest(612, 400, Objects.requireNonNull(getPresenter()).new RequestTask() {

            @Override
            public HttpResult prepareResponse(HttpResult result) {
                result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(jid, likeType, null));
                result.location = jid;
                return result;
            }

        });
    }

    private void reportShare(final int position) {
        // The joke is read now, before the request is sent. An out-of-range position would throw
        // here, which handleShareResult's range check prevents.
        final Joke joke = AdConfig.getInstance().videoAds.jokes.get(position);
        sendRequest(612, 500, Objects.requireNonNull(getPresenter()).new RequestTask() {

            @Override
            public HttpResult prepareResponse(HttpResult result) {
                result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(joke.jid, "1", null));
                result.location = joke.jid;
                return result;
            }

        });
    }

    /**
     * Dispatches on the whatCode given when the request was sent. In every branch, a non-empty
     * "Error" field counts as failure and its text is shown.
     */
    @Override
    public void onNetFinished(int dataType, int whatCode, HttpResult result) {
        super.onNetFinished(dataType, whatCode, result);
        Logger.logInfo("HomeVideoFragment", "result.StatusCode=" + result.statusCode + ",result.HtmlContents=" + result.htmlContents);
        if (whatCode == 100) {//刷新的请求结果
            try {
                JSONObject object = new JSONObject(result.htmlContents);
                // {"Error":""} counts as success, because only a non-empty value is an error.
                if (object.has("Error") && !TextUtils.isEmpty(object.getString("Error"))) {
                    showMessage(object.getString("Error"));
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A missing JokeList throws JSONException. The catch below still falls through to
                // loadAds and stops the spinner.
                int nums = object.getJSONArray("JokeList").length();
                if (nums == 0) {
                    showMessage("人家现在有点忙！");
                    refreshLayout.setRefreshing(false);
                    return;
                }

                // Mode 1 here and mode 2 in the load-more branch tell parseVideoAds how to merge
                // the new page into the shared list.
                AdConfig.getInstance().parseVideoAds(result.htmlContents, 1);
                adapter.setJokes(AdConfig.getInstance().videoAds.jokes);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after a success or a JSON error; the two early returns above skip the ad
            // request.
            loadAds();
            refreshLayout.setRefreshing(false);
        } else if (whatCode == 200) {//加载更多的请求结果
            try {
                JSONObject object = new JSONObject(result.htmlContents);
                if (object.has("Error") && !TextUtils.isEmpty(object.getString("Error"))) {
                    showMessage(object.getString("Error"));
                    // Load state 0 ends the footer's loading state after an error, so scrolling to
                    // the end can trigger another attempt.
                    adapter.setLoadState(0);
                    return;
                }
                int nums = object.getJSONArray("JokeList").length();
                if (nums == 0) {
                    showMessage("我也是有底线的！");
                    // State 2 marks the end of the feed, after which the footer shows no loading.
                    adapter.setLoadState(2);
                    adapter.notifyDataSetChanged();
                    return;
                }
                AdConfig.getInstance().parseVideoAds(result.htmlContents, 2);
                adapter.setJokes(AdConfig.getInstance().videoAds.jokes);
                adapter.setLoadState(0);
            } catch (JSONException e) {
                e.printStackTrace();
                adapter.setLoadState(0);
            }
            loadAds();
        } else if (whatCode == 300) {//评论
            try {
                JSONObject object = new JSONObject(result.htmlContents);
                if (object.has("Error") && !TextUtils.isEmpty(object.getString("Error"))) {
                    showMessage(object.getString("Error"));
                } else {
                    showMessage("提交成功");
                    // The joke is found by the id in result.location rather than by position, so a
                    // list changed since the tap still updates the right joke.
                    AdConfig.getInstance().videoAds.comment(result.location);
                    adapter.setJokes(AdConfig.getInstance().videoAds.jokes);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

            }
        } else if (whatCode == 400) {//点赞 成功
            try {
                JSONObject object = new JSONObject(result.htmlContents);
                if (object.has("Error") && !TextUtils.isEmpty(object.getString("Error"))) {
                    showMessage(object.getString("Error"));
                } else {
                    showMessage("点赞成功");
                    AdConfig.getInstance().videoAds.praise(result.location);
                    adapter.setJokes(AdConfig.getInstance().videoAds.jokes);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                //do nothing
            }
        } else if (whatCode == 500) {
            try {
                JSONObject object = new JSONObject(result.htmlContents);
                if (object.has("Error") && !TextUtils.isEmpty(object.getString("Error"))) {
                    showMessage(object.getString("Error"));
                } else {
                    showMessage("点赞成功");
                    AdConfig.getInstance().videoAds.share(result.location);
                    adapter.setJokes(AdConfig.getInstance().videoAds.jokes);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Builds a new bottom popup for each call, set to need the input method and resize with the
     * keyboard so the text field stays visible.
     */
    private void showCommentInput(final String jokeID, final int position) {
        commentPopup = new BackgroundPopup(getActivity(), R.layout.view_comment_edittext_layout);
        commentPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commentPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentPopup.setFocusable(true);
        final EditText editText = (EditText) commentPopup.getContentView().findViewById(R.id.jdetail_edittext);
        TextView sendTxt = (TextView) commentPopup.getContentView().findViewById(R.id.jdetail_sunmit);
        sendTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                // The popup is dismissed before the checks, so it closes even when the user is
                // logged out or the text is empty.
                commentPopup.dismiss();
                CurrentUser.getInstance();
                if (!CurrentUser.isLoggedIn()) {
                    showMessage("请先登录");
                    return;
                }
                // Only zero-length text is dropped; text made only of spaces is still sent.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                submitComment(jokeID, content, position);
            }
        });
        // Anchored to the fragment's root view, so this works only after onCreateView has run.
        commentPopup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //延迟显示键盘动画

        showSoftKeyboard();

    }

    private void showSoftKeyboard() {
        // A short delay lets the popup window take focus first, so the keyboard toggle applies to
        // the new EditText. A new Timer thread is created on each call and ends after its task.
        final Activity activity = getActivity();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // This runs on the Timer's thread, not the main thread, with the activity taken
                // before, as the fragment may be detached by now.
                InputMethodManager inputManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state, so a keyboard already showing would
                // be hidden instead.
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // Cancelling after the single run ends the Timer's thread.
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Each of the four buttons launches a share entry activity with request code 612, a content
     * bundle built from the joke, and the position bundle. The outcome returns through
     * onActivityResult.
     */
    private void showShareDialog(final int position, Joke joke) {
        sharePopup = new BackgroundPopup(getActivity(), R.layout.view_share_layout);
        sharePopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePopup.setAnimationStyle(R.style.pop_anim);
        sharePopup.getContentView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(getActivity(), 612,
                        QQEntryActivity.createShareBundle(joke), buildShareBundle(position));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(getActivity(), 612,
                        QQEntryActivity.createQzoneShareBundle(joke), buildShareBundle(position));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(getActivity(), 612,
                        WXEntryActivity.createShareBundle(joke), buildShareBundle(position));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(getActivity(), 612,
                        WXEntryActivity.createMomentsShareBundle(joke), buildShareBundle(position));
            }
        });
        TextView tv = (TextView) sharePopup.getContentView().findViewById(R.id.share_tip);
        tv.setText("分享即可获得金币");
        sharePopup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any RESULT_OK result carrying a valid Position extra is
        // reported as a share.
        if (resultCode == Activity.RESULT_OK) {
            handleShareResult(data);
        }
    }

    /**
     * The position travels through the share activity and comes back in the result extras, where
     * handleShareResult reads it.
     */
    private Bundle buildShareBundle(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("DataType", 612);
        bundle.putInt("Position", position);
        return bundle;
    }

    private void handleShareResult(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            int position = intent.getExtras().getInt("Position", -1);
            if (position >= 0 && position < AdConfig.getInstance().videoAds.jokes.size()) {
                // A missing "Position" extra reads as -1, and a position the list no longer has
                // (a new process) is skipped, so reportShare's get(position) stays in range.
                reportShare(intent.getExtras().getInt("Position", -1));
            }
        }
    }

    /**
     * Each call asks for up to three ads; they arrive later through onADLoaded or onNoAD.
     */
    private void loadAds() {
        if (nativeAd == null) {
            ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
            nativeAd = new NativeExpressAD(getContext(), adSize,
                    "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", this);
        }
        nativeAd.loadAD(3);
    }

    /**
     * A failed ad load is ignored, so the feed shows without ads.
     */
    @Override
    public void onNoAD(AdError adError) {

    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adViewList) {
        Logger.logInfo("HomeVideoFragment", "onADLoaded");
        // The loaded ad views are handed to the adapter, which places them among the jokes.
        adapter.addAds(adViewList);
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {

    }

    /**
     * A closed ad is removed from the feed. adapter is null only before onCreateView has run.
     */
    @Override
    public void onADClosed(NativeExpressADView adView) {
        if (adapter != null) {
            adapter.removeAd(adView);
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

    }


}
