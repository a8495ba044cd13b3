/*
 * Shows the home feed of jokes, with native ads mixed in, in a pull-to-refresh RecyclerView. The
 * feed is backed by the list in the AdConfig singleton's jokeAds, which the adapter, the action
 * handlers and the network callbacks all index by row position. A pull-down, or onResume when that
 * list is empty, starts a refresh, and stopping a scroll on the last row asks for the next page.
 * Row taps from FeedAdapter reach handleAction as comment, share, like, detail, download, open and
 * image actions. Each request goes to sendRequest with a code from 100 to 500 and a task object,
 * and onNetFinished switches on that same code to update the shared list, redraw the adapter and,
 * after list loads, fetch ads.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页fragment
 */

public class IndexFragment extends BaseFragment implements NativeExpressAD.NativeExpressADListener {

    /**
     * Swipe container whose spinner is started by the refresh onResume posts and stopped by the
     * refresh (100) result handler.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Adapter over the shared AdConfig joke list; the list is handed to it again after each change
     * so it shows the current contents.
     */
    private FeedAdapter adapter;

    /**
     * Share sheet, built anew by each showShareMenu call.
     */
    private BackgroundPopup sharePopup;
    /**
     * Comment box, built anew by each showCommentInput call; the submit handler reads this field
     * to dismiss it.
     */
    private BackgroundPopup commentPopup;
    
    /**
     * Ad loader created by the first loadAds call and reused by later calls; this fragment is its
     * listener.
     */
    private NativeExpressAD nativeExpressAD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_layout, container, false);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.index_srlayout);
        recyclerView = (RecyclerView)view.findViewById(R.id.index_recycleview);
        // Views are bound first because setupListeners attaches listeners to refreshLayout and
        // recyclerView.
        setupListeners();
        // The adapter is given the same list object that handleAction indexes, so a row's location
        // maps straight to an entry in AdConfig's jokes.
        adapter = new FeedAdapter(getActivity(), AdConfig.getInstance().jokeAds.jokes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDimensionPixelSize(R.dimen.line_hight_index), getResources().getColor(R.color.line_default)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row taps come back with an action code, the row position and, for image taps, which
        // image was touched.
        adapter.setActionListener(new ActionListener() {
            @Override
            public void onAction(int action, int location, int imageIndex) {
                handleAction(action, location, imageIndex);
            }
        });
        return view;
    }
    
    public void scrollToTop() {
        // Jumps straight to the first row without a smooth scroll.
        recyclerView.scrollToPosition(0);
    }

    /**
     * 处理列表事件
     * @param action
     * @param location
     * @param imageIndex the image index for image gallery
     */
    private void handleAction(int action, final int location, int imageIndex) {
        Joke joke = null;
        // A location outside the shared list, for example one left over after the list shrank,
        // throws here and is swallowed, so joke stays null and the action is dropped.
        try {
            joke = AdConfig.getInstance().jokeAds.jokes.get(location);
        } catch (Exception e){}
        if (joke == null) {
            return;
        }
        switch (action) {
            case 110: // 评论
                showCommentInput(joke.jid, location);
                break;
            case 111: // 分享
                showShareMenu(location, joke);
                break;
            case 112: // 点赞
                // An isPraise of 1 marks a joke this user has already liked, so no request is
                // sent.
                if (joke.isPraise == 1) {
                    showMessage("已经赞过了");
                } else {
                    // Action type "2" is sent for a like; ReportShareTask sends "1" for a share
                    // report.
                    sendJokeAction(joke.jid, "2", location);
                }
                break;
            case 113: // 查看详情
                JokeDetailActivity.start(getActivity(), joke);
                break;
            case 114: // 下载
                // Only clickType 2 items download; for any other clickType this action does
                // nothing.
                if (joke.clickType == 2) {
                    DownloadHelper.downloadApp(joke);
                }
                break;
            case 115: // 打开条目
                openJokeItem(joke);
                break;
            // Both branches open the same detail screen, so the image index has no effect on
            // where the user lands.
            case 117: // 图片
                if (joke.getImageUrl(imageIndex) != null) {
                    JokeDetailActivity.start(getActivity(), joke);
                } else {
                    JokeDetailActivity.start(getActivity(), joke);
                }
                break;
        }
    }

    /**
     * Routes by clickType: 2 downloads the app, 4 opens cpcClickUrl in a web view, 1 opens the ad
     * detail page by adId, and 3 plays a video in landscape (radioType 1) or portrait (radioType
     * 2); other values open nothing.
     */
    private void openJokeItem(Joke joke) {
        if (joke.clickType == 2) {
            DownloadHelper.downloadApp(joke);
        } else if (joke.clickType == 4) {
            PageRouter.openPage(getActivity(), WebViewActivity.TAG, joke.cpcClickUrl);
        } else if (joke.clickType == 1){
            PageRouter.openPage(getActivity(), AdDetailActivity.TAG, joke.adId);
        } else if (joke.clickType == 3) {
            if (joke.radioType == 1) {
                AdVideoLandscapeActivity.start(getActivity(), joke);
            } else if (joke.radioType == 2) {
                AdVideoPortraitActivity.start(getActivity(), joke);
            }
        }
        // The click is reported for every clickType, even when no screen was opened.
        ReportService.reportAdClick(getActivity(), joke.adId, joke.placeId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-refresh runs only when RateLimiter.hasRecordedLongTime() is true and the shared
        // list is empty, so coming back to a filled feed keeps its rows.
        if (RateLimiter.getInstance().hasRecordedLongTime() && AdConfig.getInstance().jokeAds.jokes.size() == 0) {
            // Posted to the RecyclerView's queue so the spinner and the request start after
            // onResume has returned.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshJokes();
                }
            });
        }
        // The list is handed over again on each resume, picking up any change made to the shared
        // list while the fragment was paused.
        adapter.setJokes(AdConfig.getInstance().jokeAds.jokes);
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置事件监听
     */
    private void setupListeners() {
        // 设置swipelayout刷新图标的颜色
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.holo_red_light));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logInfo("HomeIndexFragment", "setOnRefreshListener()");
                refreshJokes();
            }
        });
        // Remembers the last visible row on each scroll and, once scrolling stops on the final
        // adapter row, asks for the next page.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 20 adapter rows, stopping with row 19 as the last visible one gives 19 + 1
                // == 20 and triggers a load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // An empty list means no first page has arrived yet, so paging waits for a
                    // refresh.
                    if (AdConfig.getInstance().jokeAds.jokes.size() > 0) {
                        // State 1 is set while a page is requested; the 200 handler sets 0
                        // afterwards, or 2 when the server returns no jokes, and nothing here
                        // checks the state before asking again.
                        adapter.setLoadState(1);
                        loadMoreJokes();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
    }

    /**
     * 请求最新段子列表
     */
    private void refreshJokes() {
        // Request code 100 selects onNetFinished's refresh case; 611 is also the DataType that
        // buildShareArgs puts into share arguments.
        sendRequest(611, 100, new RefreshJokesTask(this, getPresenter()));
    }

    /**
     * 请求更多段子列表
     */
    private void loadMoreJokes() {
        // Code 200 selects the page-load case; the task sends the same cursors as a refresh but
        // with mode 2.
        sendRequest(611, 200, new LoadMoreJokesTask(this, getPresenter()));
    }

    /**
     * 提交评论
     * @param jokeId
     * @param comment
     * @param location
     */
    private void submitComment(String jokeId, String comment, int location) {
        // The location argument is not sent; the task tags its result with the joke id, which the
        // 300 case passes to jokeAds.comment.
        sendRequest(611, 300, new SubmitCommentTask(this, getPresenter(), jokeId, comment));
    }

    /**
     * 发送段子动作记录
     * @param jokeId
     * @param type
     * @param location
     */
    private void sendJokeAction(String jokeId, String type, int location) {
        // Code 400; type is sent as the report action, and the reply reaches the like case.
        sendRequest(611, 400, new LikeJokeTask(this, getPresenter(), jokeId, type));
    }

    /**
     * 上报指定位置段子的动作记录
     */
    private void reportShare(int location) {
        // There is no bounds check here; handleShareResult checks the position before calling.
        Joke joke = AdConfig.getInstance().jokeAds.jokes.get(location);
        // Code 500 selects the share-report case.
        sendRequest(611, 500, new ReportShareTask(this, getPresenter(), joke));
    }

    @Override
    public void onNetFinished(int dataType, int requestType, HttpUtils.HttpResult result) {
        super.onNetFinished(dataType, requestType, result);
        Logger.logInfo("HomeIndexFragment", "result.StatusCode=" + result.statusCode + ",result.HtmlContents=" + result.htmlContents);
        // requestType is the code given to sendRequest along with the task.
        switch (requestType) {
            case 100: // 刷新jokes
            {
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    // A non-empty Error field takes priority over any list in the body: the
                    // message is shown and the shared list keeps its old contents.
                    if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage(json.getString("Error"));
                        refreshLayout.setRefreshing(false);
                        return;
                    }
                    // An empty JokeList also leaves the list untouched; only the spinner stops.
                    if (json.getJSONArray("JokeList").length() == 0) {
                        showMessage("人家现在有点忙！");
                        refreshLayout.setRefreshing(false);
                        return;
                    }
                    // Mode 1 matches the mode the refresh request sent; parsing updates the shared
                    // jokeAds, which is then given to the adapter again.
                    AdConfig.getInstance().parseJokeAds(result.htmlContents, 1);
                    adapter.setJokes(AdConfig.getInstance().jokeAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Ads are fetched after a list arrives and after a JSON parse failure, but not
                // after an Error or empty reply, since both return early.
                loadAds();
                refreshLayout.setRefreshing(false);
            }
            break;
            case 200: // 加载More
            {
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage(json.getString("Error"));
                        adapter.setLoadState(0);
                        return;
                    }

                    // State 2 follows an empty page; the next idle scroll at the bottom sets state
                    // 1 again and asks once more.
                    if (json.getJSONArray("JokeList").length() == 0) {
                        showMessage("我也是有底线的！");
                        adapter.setLoadState(2);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    
                    // Mode 2 matches the mode LoadMoreJokesTask sent.
                    AdConfig.getInstance().parseJokeAds(result.htmlContents, 2);
                    adapter.setJokes(AdConfig.getInstance().jokeAds.jokes);
                    // Load state returns to 0; setLoadState redraws the list with the new page.
                    adapter.setLoadState(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure resets the state to 0, as the Error path does.
                    adapter.setLoadState(0);
                }
                loadAds();
            }
            break;
            case 300: // 提交评论
            {
                // Any exception in this case, whether from parsing or from updating the list, is
                // swallowed, so a failure shows no message.
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage(json.getString("Error"));
                        return;
                    }
                    showMessage("提交成功");
                    // result.location holds the joke id set by SubmitCommentTask, not a list
                    // position.
                    AdConfig.getInstance().jokeAds.comment(result.location);
                    adapter.setJokes(AdConfig.getInstance().jokeAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {}
            }
            break;
            case 400: // 点赞
            {
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage(json.getString("Error"));
                        return;
                    }
                    showMessage("点赞成功");
                    // The id set by LikeJokeTask selects the joke to mark as liked.
                    AdConfig.getInstance().jokeAds.praise(result.location);
                    adapter.setJokes(AdConfig.getInstance().jokeAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {}
            }
            break;
            case 500: // 段子动作上报
            {
                try {
                    JSONObject json = new JSONObject(result.htmlContents);
                    if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
                        showMessage(json.getString("Error"));
                        return;
                    }
                    showMessage("点赞成功");
                    // Uses the joke id set by ReportShareTask to update that joke.
                    AdConfig.getInstance().jokeAds.share(result.location);
                    adapter.setJokes(AdConfig.getInstance().jokeAds.jokes);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {}
            }
            break;
        }
    }

    /**
     * 显示评论弹框
     * @param location
     */
    private void showCommentInput(final String jokeId, final int location) {
        commentPopup = new BackgroundPopup(getActivity(), R.layout.view_comment_edittext_layout);
        commentPopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // INPUT_METHOD_NEEDED, ADJUST_RESIZE and focusable let the popup take keyboard input and
        // make the window resize around the keyboard.
        commentPopup.setInputMethodMode(BackgroundPopup.INPUT_METHOD_NEEDED);
        commentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentPopup.setFocusable(true);
        final EditText input = (EditText) commentPopup.getContentView().findViewById(R.id.jdetail_edittext);
        TextView btn = (TextView)commentPopup.getContentView().findViewById(R.id.jdetail_sunmit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismiss, and the popup closes before the checks, so a
                // logged-out user or an empty entry loses the box and its text.
                String text = input.getText().toString();
                commentPopup.dismiss();
                if (!CurrentUser.getInstance().isLoggedIn()) {
                    showMessage("请先登录");
                    return;
                }
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                submitComment(jokeId, text, location);
            }
        });
        // Shown full width at the bottom of the fragment's root view.
        commentPopup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        
        showSoftKeyboard();
    }

    /**
     * Opens the keyboard 100 ms after the popup is shown, using a one-shot Timer.
     */
    private void showSoftKeyboard() {
        final Activity activity = getActivity();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, with the activity taken before, as the fragment may be
                // detached within those 100 ms; the timer ends after it.
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // toggleSoftInput switches the keyboard's current state, so it opens the keyboard
                // only while it is hidden.
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * 显示分享菜单
     * @param location
     */
    private void showShareMenu(final int location, final Joke joke) {
        // Each of the four targets launches its entry activity with request code 611, a share
        // bundle built from the joke and buildShareArgs(location), so the result can name the
        // shared row.
        sharePopup = new BackgroundPopup(getActivity(), R.layout.view_share_layout);
        sharePopup.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePopup.setAnimationStyle(R.style.pop_anim);

        // QQ
        sharePopup.getContentView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(getActivity(), 611, QQEntryActivity.createShareBundle(joke), buildShareArgs(location));
            }
        });
        // Qzone
        sharePopup.getContentView().findViewById(R.id.share_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQEntryActivity.launch(getActivity(), 611, QQEntryActivity.createQzoneShareBundle(joke), buildShareArgs(location));
            }
        });
        // WX
        sharePopup.getContentView().findViewById(R.id.share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(getActivity(), 611, WXEntryActivity.createShareBundle(joke), buildShareArgs(location));
            }
        });
        sharePopup.getContentView().findViewById(R.id.share_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.launch(getActivity(), 611, WXEntryActivity.createMomentsShareBundle(joke), buildShareArgs(location));
            }
        });
        TextView shareTip = (TextView)sharePopup.getContentView().findViewById(R.id.share_tip);
        shareTip.setText("分享即可获得金币");
        sharePopup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any OK result delivered to this fragment is handled as a
        // share.
        if (resultCode == Activity.RESULT_OK) {
            handleShareResult(data);
        }
    }

    /**
     * handleShareResult reads Position back from the returned extras.
     */
    private Bundle buildShareArgs(int location) {
        Bundle bundle = new Bundle();
        bundle.putInt("DataType", 611);
        bundle.putInt("Position", location);
        return bundle;
    }

    /**
     * 处理分享返回数据
     * @param data
     */
    private void handleShareResult(Intent data) {
        if (data != null && data.getExtras() != null) {
            // A missing Position gives -1, which the range check rejects; with 20 jokes, positions
            // 0 to 19 pass.
            int position = data.getExtras().getInt("Position", -1);
            if (position >= 0 && position < AdConfig.getInstance().jokeAds.jokes.size()) {
                // 上报分享
                reportShare(data.getExtras().getInt("Position", -1));
            }
        }
    }
    
    /**
     * 加载广告数据
     */
    private void loadAds() {
        if (nativeExpressAD == null) {
            // The loader is built once, with full width and automatic height, and then reused.
            ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
            nativeExpressAD = new NativeExpressAD(getContext(), adSize, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", this);

        }
        // Asks for 3 ads on each call, that is after each refresh or page load that passes its
        // early returns.
        nativeExpressAD.loadAD(3);
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        Logger.logInfo("HomeIndexFragment", "onADLoaded");
        // Ads from each load are added to the adapter, so every page load can add more ad rows.
        adapter.addAds(adList);
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {

    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {

    }

    @Override
    public void onADExposure(NativeExpressADView adView) {

    }

    @Override
    public void onADClicked(NativeExpressADView adView) {

    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        // 从列表中移除被关闭的广告
        if (adapter != null) {
            // Before onCreateView runs the adapter is null, so a close arriving then is ignored.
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

    @Override
    public void onNoAD(AdError adError) {
    }
}
