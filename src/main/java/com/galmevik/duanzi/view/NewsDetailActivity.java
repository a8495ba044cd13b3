/*
 * Shows one news article and its related items, fetched by the id in the launching intent, and
 * links reading time to coin-task progress. onCreate builds the views and the list, registers with
 * the ReadTimeTracker singleton and loads a banner ad. onResume starts the first fetch. The reply
 * arrives in onNetFinished, is parsed into newsData and is handed to the adapter. While the
 * activity is resumed, each tracker update advances TaskManager and redraws the progress wheel,
 * but only for a few updates after the last scroll. Adapter actions open related news or the
 * article's ad, and the menu button opens a share popup built from newsData.
 */
package com.galmevik.duanzi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.DownloadHelper;
import com.galmevik.duanzi.helper.ReadTimeTracker;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.AdPlaceInfo;
import com.galmevik.duanzi.model.NewsDetail;
import com.galmevik.duanzi.model.NewsItem;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.util.PageRouter;
import com.galmevik.duanzi.view.adapter.ActionListener;
import com.galmevik.duanzi.view.adapter.NewsAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.widget.ProgressWheel;
import com.galmevik.duanzi.widget.BackgroundPopup;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity implements View.OnClickListener,Observer {

    /**
     * Read from the "nid" extra and sent as the request parameter on every fetch.
     */
    String newsId;
    private BackgroundPopup shareDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private NewsAdapter newsAdapter;
    private ImageView gotoTopButton;
    private ProgressWheel progressWheel;
    /**
     * Starts as an empty object, so the isEmpty check in onResume and the share clicks work before
     * any reply arrives. Each reply is parsed into this same instance.
     */
    private NewsDetail newsData = new NewsDetail();

    /**
     * True between onResume and onPause. Tracker updates are ignored while it is false.
     */
    private boolean resumed = false;
    /**
     * Counts tracker updates since the last scroll. onScrolled resets it to 0.
     */
    private int updateCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsdetail_layout);
        String title = getIntent().getStringExtra("title");
        // Titles longer than 8 characters are cut to their first 8, so a 12-character title shows
        // 8. Null and short titles pass through unchanged.
        title = (!TextUtils.isEmpty(title) && title.length() > 8) ? title.substring(0, 8) : title;
        initTitleBar(title);
        newsId = getIntent().getStringExtra("nid");
        // Without a news id nothing else is set up: no views, no observer registration and no
        // banner. The activity closes.
        if(TextUtils.isEmpty(newsId)){
            finish();
            return;
        }
        initViews();
        setupRecyclerView();
        // The tracker is a singleton and holds this observer until onDestroy removes it.
        ReadTimeTracker.getInstance().addObserver(this);
        banner = loadBanner();
        banner.loadAD();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Updates that arrive while paused neither count nor advance progress.
        if(resumed){
            updateCount++;
            //超过5次后只计数，不再刷新进度
            if(updateCount > 5){
                return;
            }
            // Only the first 5 updates after a scroll reach this call: updateCount runs from 1 to
            // 5, and the 6th update returns above.
            TaskManager.getInstance().onReadSecond();
            // UI changes are posted with runOnUiThread, so this observer may be notified on any
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress block is visible only when TaskManager.hasNextJoke equals 1.
                    // The wheel is then set to the reward angle that TaskManager computes.
                    findViewById(R.id.jdetail_progress_layout).setVisibility(TaskManager.getInstance().hasNextJoke == 1 ? View.VISIBLE : View.GONE);
                    progressWheel.setProgress(TaskManager.getInstance().getRewardAngle());
                }
            });
        }
    }

    private void initViews() {
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.menu)).setImageResource(R.drawable.news_share);
        findViewById(R.id.menu).setOnClickListener(this);
        // The go-to-top button starts hidden. onScrolled shows it once the first visible row is
        // past position 0.
        gotoTopButton = (ImageView)findViewById(R.id.jdetail_gototop);
        gotoTopButton.setVisibility(View.GONE);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.scrollToPosition(0);
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.jdetail_swipeview);
        recyclerView = (RecyclerView) findViewById(R.id.jdetail_list);
        setupRecyclerView();
        progressWheel = (ProgressWheel)findViewById(R.id.jdetail_progress);
        progressWheel.setText("");
        progressWheel.setOnClickListener(this);
    }

    private void setupRecyclerView() {
        // Four colours cycle in the pull-to-refresh spinner, and pulling down calls refreshNews.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews();
            }
        });
        newsAdapter = new NewsAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(newsAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll, however small, restarts the update allowance used in update.
                updateCount = 0;
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                gotoTopButton.setVisibility(firstVisible > 0 ? View.VISIBLE : View.GONE);
            }
        });
        newsAdapter.setListener(new ActionListener() {
            @Override
            public void onAction(int action, final int itemPos, int extra) {
                handleItemAction(action, itemPos, extra);
            }
        });
    }

    private void handleItemAction(int action, int itemPos, int extra){
        // Action codes come from NewsAdapter. 113 opens a related news item, 116 opens the
        // article's banner ad, and any other code does nothing.
        switch (action){
            case 113:
                // The adapter position is mapped to a related-news index by skipping 3 leading
                // rows (title, ad, tip) plus one row per image. For example, with 3 images, itemPos
                // 6 maps to news index 0.
                NewsItem newsItem = newsData.getNews(itemPos - 3 - newsData.images.size());
                // An index outside the related list yields no item, and nothing opens.
                if(newsItem != null){
                    // Opens another instance of this activity on top of this one, for the related
                    // item's id and title.
                    NewsDetailActivity.start(this, newsItem.nid, newsItem.title);
                }
                break;
            case 116:
                openAd(newsData.banner);
                break;
        }
    }

    /**
     * Routes by clickType: 2 downloads the app, 4 opens cpcClickUrl in WebViewActivity, and 1
     * opens AdDetailActivity by adId. Any other type opens nothing, but the click is still
     * reported.
     */
    private void openAd(AdPlaceInfo adInfo){
        if(adInfo.clickType == 2){
            DownloadHelper.downloadApp(adInfo);
        }else if(adInfo.clickType == 4){
            PageRouter.openPage(this, WebViewActivity.TAG, adInfo.cpcClickUrl);
        }else if(adInfo.clickType == 1){
            PageRouter.openPage(this, AdDetailActivity.TAG, adInfo.adId);
        }
        ReportService.reportAdClick(this, adInfo.adId, adInfo.placeId);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Fetches only while nothing is loaded, so coming back from a related article or a share
        // screen keeps the current content.
        if(newsData.isEmpty()){
            // Posting to the list defers the spinner and the request until the current resume pass
            // has finished.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    refreshNews();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the observer stops the tracker singleton from calling update on a destroyed
        // activity.
        ReadTimeTracker.getInstance().deleteObserver(this);
        TaskManager.getInstance().reportPending(1);
        // Null when onCreate returned early for a missing id.
        if (banner != null) {
            banner.destroy();
        }
    }

    private void refreshNews(){
        // Request code 100 must match the check in onNetFinished, or the response is ignored.
        sendRequest(1800, 100, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult httpResult) {
                return HttpUtils.sendRequest(JokeApi.newsDetailUrl(), JokeApi.newsDetailParams(newsId));
            }
        });
    }

    /**
     * The extra keys "nid" and "title" must match the keys onCreate reads.
     */
    public static void start(Context context, String id, String title){
        Intent it = new Intent(context, NewsDetailActivity.class);
        it.putExtra("nid", id);
        it.putExtra("title", title);
        context.startActivity(it);
    }

    @Override
    public void onClick(View view) {
        // The share menu and the progress wheel both use this activity as their click listener.
        if(view.getId() == R.id.menu){
            showSharePopup();
        }else if(view == progressWheel){
            HelpEarnCoinsActivity.start(this);
        }
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpResult httpResult) {
        super.onNetFinished(requestId, requestCode, httpResult);
        Logger.logInfo("NewsDetailActivity", "StatusCode=" + httpResult.statusCode + ",HtmlContents=" + httpResult.htmlContents);
        if(requestCode == 100){
            try {
                JSONObject root = new JSONObject(httpResult.htmlContents);
                // A non-empty Error string is shown to the user and the spinner stops. newsData
                // and the list keep their previous content.
                if(root.has("Error") && !TextUtils.isEmpty(root.getString("Error"))){
                    showMessage(root.getString("Error"));
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }else{
                    newsData.parse(root);
                }
            } catch (JSONException e) {
                // A parse failure falls through to the lines below: the spinner stops and the
                // adapter gets newsData as it stands, which may be partly filled.
                e.printStackTrace();
            }
            swipeRefreshLayout.setRefreshing(false);
            // The adapter gets the same newsData instance each time and then redraws in full.
            newsAdapter.setData(newsData);
            newsAdapter.notifyDataSetChanged();
        }
    }

    private void showSharePopup() {
        // A new popup is built on every menu tap.
        shareDialog = new BackgroundPopup(this, R.layout.view_share_layout);
        shareDialog.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shareDialog.setAnimationStyle(R.style.pop_anim);
        // Each target reads its share fields from newsData at tap time, so it reflects the latest
        // reply. All four targets use request code 1000, and the two launched through
        // WXEntryActivity get no cover URL.
        shareDialog.getContentView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QQEntryActivity.launch(NewsDetailActivity.this, 1000, QQEntryActivity.createShareBundle(newsData.getCategory(), newsData.getShortTitle(),
                        newsData.getShareUrl(), newsData.getCoverUrl()));
            }
        });
        shareDialog.getContentView().findViewById(R.id.share_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QQEntryActivity.launch(NewsDetailActivity.this, 1000, QQEntryActivity.createQzoneShareBundle(newsData.getCategory(),
                        newsData.getShortTitle(), newsData.getShareUrl(), newsData.getCoverUrl()));
            }
        });
        shareDialog.getContentView().findViewById(R.id.share_wx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WXEntryActivity.launch(NewsDetailActivity.this, 1000, WXEntryActivity.createShareBundle(newsData.getCategory(),
                        newsData.getShortTitle(), newsData.getShareUrl()));
            }
        });
        shareDialog.getContentView().findViewById(R.id.share_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WXEntryActivity.launch(NewsDetailActivity.this, 1000, WXEntryActivity.createMomentsShareBundle(newsData.getCategory(),
                        newsData.getShortTitle(), newsData.getShareUrl()));
            }
        });
        TextView hint = (TextView)shareDialog.getContentView().findViewById(R.id.share_tip);
        hint.setText("分享即可获得金币");
        // Anchored to the swipe container and shown at the bottom, centred horizontally.
        shareDialog.showAtLocation((View) findViewById(R.id.jdetail_swipeview),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Created in onCreate and destroyed in onDestroy.
     */
    private BannerView banner;

    /**
     * Creates the banner, adds it to bannerContainer and returns it, leaving the caller to start
     * loading. The listener only logs that an ad arrived, or the error code and message when none
     * did.
     */
    private BannerView loadBanner() {
        FrameLayout bannerContainer = (FrameLayout) this.findViewById(R.id.bannerContainer);
        BannerView bv = new BannerView(this, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
        // Asks the SDK to rotate the banner with a refresh value of 30.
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
        bannerContainer.addView(bv);
        return bv;
    }

}
