/*
 * Shows a pull-to-refresh news list whose rows come from the shared list in
 * AdConfig.getInstance().extraAds, and mixes native express ads into it. A swipe, or an automatic
 * trigger when the screen is shown or resumed with an empty list, calls refreshNews (request code
 * 100). Scrolling to the last row calls loadMoreNews (request code 200). Both replies arrive in
 * onNetFinished, which merges the page into the shared list through parseExtraAds, rebinds the
 * adapter and then calls loadAd. The ad SDK hands loaded ad views to the adapter through
 * onADLoaded and removes closed ones through onADClosed. Row taps reach handleItemAction through
 * the adapter's ActionListener.
 */
package com.galmevik.duanzi.view;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.helper.DownloadHelper;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.model.AdPlaceInfo;
import com.galmevik.duanzi.model.NewsItem;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.util.PageRouter;
import com.galmevik.duanzi.view.adapter.ActionListener;
import com.galmevik.duanzi.view.adapter.NewsListAdapter;
import com.galmevik.duanzi.view.base.BaseFragment;
import com.galmevik.duanzi.view.widget.DividerItemDecoration;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends BaseFragment implements NativeExpressAD.NativeExpressADListener {

    private static final String TAG = "c";

    /**
     * Its spinner is cleared on every path of a code-100 reply, including a JSON failure, so a
     * refresh never leaves it spinning once the reply arrives.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private NewsListAdapter adapter;
    /**
     * Created lazily by the first loadAd call and reused by every later ad request.
     */
    private NativeExpressAD nativeExpressAD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_layout, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.index_srlayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.index_recycleview);

        // Must run after both views are looked up, because it dereferences refreshLayout and
        // recyclerView.
        setupListeners();

        // The adapter starts on the shared list itself, and onResume and the reply handlers rebind
        // it with setItems after the list changes.
        adapter = new NewsListAdapter(getActivity(), AdConfig.getInstance().extraAds.newsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL,
                getResources().getDimensionPixelSize(R.dimen.line_hight_index),
                getResources().getColor(R.color.line_default)));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Forwards row taps as action codes 113, 114 or 115, which handleItemAction interprets.
        adapter.setListener(new ActionListener() {
            @Override
            public void onAction(int action, int position, int extra) {
               handleItemAction(action, position, extra);
            }
        });

        return view;
    }

    private void setupListeners() {
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews();
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Cached by onScrolled because onScrollStateChanged gets no position of its own.
            int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Triggers only once scrolling settles on the adapter's final position. With 10
                // items and last visible index 9, 9 + 1 == 10 fires. An empty shared list never
                // pages.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == adapter.getItemCount()
                        && AdConfig.getInstance().extraAds.newsList.size() > 0) {
                    // The adapter's load state is put at 1 while the load-more request is in
                    // flight. The reply sets it back to 0 on success, error or parse failure, or
                    // to 2 when the server has nothing more.
                    adapter.setLoadState(1);
                    loadMoreNews();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // This cast relies on the LinearLayoutManager installed in onCreateView.
                lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
    }

    /**
     * The third argument is always 0 from the adapter and is not read here.
     */
    private void handleItemAction(int action, int position, int extra) {
        // A position outside the shared list makes get throw. The exception is swallowed so the
        // item stays null and the tap is ignored.
        NewsItem newsItem = null;
        try {
            newsItem = AdConfig.getInstance().extraAds.newsList.get(position);
        } catch (Exception e) {
        }
        if (newsItem == null) return;
        // 113 opens the detail page by nid and title, 114 only downloads when clickType is 2, 115
        // runs the full ad click routing, and any other code does nothing.
        switch (action) {
            case 113:
                NewsDetailActivity.start(getActivity(), newsItem.nid, newsItem.title);
                break;
            case 114:
                if (newsItem.clickType == 2) {
                    DownloadHelper.downloadApp(newsItem);
                }
                break;
            case 115:
                // A NewsItem is accepted where an AdPlaceInfo is expected, so it carries the same click
                // fields.
                openAdItem(newsItem);
                break;
        }
    }

    /**
     * Routes by clickType: 2 downloads, 4 opens cpcClickUrl in a web view, 1 opens the ad detail
     * page by adId, and 3 starts a landscape or portrait video page for radioType 1 or 2. Other
     * values open nothing.
     */
    private void openAdItem(AdPlaceInfo adInfo) {
        if (adInfo.clickType == 2) {
            //下载应用
            DownloadHelper.downloadApp(adInfo);
        } else if (adInfo.clickType == 4) {
            PageRouter.openPage(getActivity(), WebViewActivity.TAG, adInfo.cpcClickUrl);
        } else if (adInfo.clickType == 1) {
            PageRouter.openPage(getActivity(), AdDetailActivity.TAG, adInfo.adId);
        } else if (adInfo.clickType == 3) {
            if (adInfo.radioType == 1) {
                AdVideoLandscapeActivity.start(getActivity(), adInfo);
            } else if (adInfo.radioType == 2) {
                AdVideoPortraitActivity.start(getActivity(), adInfo);
            }
        }

        // Runs after every branch, so a click is reported even when no clickType or radioType
        // matched.
        ReportService.reportAdClick(getActivity(), adInfo.adId, adInfo.placeId);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Refreshes on becoming visible only if RateLimiter reports a long enough gap and the
            // shared list is empty. Posting to the RecyclerView queue lets the spinner start once
            // the view is ready.
            if (RateLimiter.getInstance().hasRecordedLongTime() && AdConfig.getInstance().extraAds.getCount() == 0) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        refreshNews();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same automatic refresh rule as onHiddenChanged, applied each time the fragment resumes.
        if (RateLimiter.getInstance().hasRecordedLongTime() && AdConfig.getInstance().extraAds.getCount() == 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshNews();
                }
            });
        }
        // Rebinds unconditionally, so rows show whatever the shared list holds now, even without a
        // refresh.
        adapter.setItems(AdConfig.getInstance().extraAds.newsList);
        adapter.notifyDataSetChanged();
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    private void refreshNews() {
        // Request code 100 is what onNetFinished matches to treat the reply as a refresh.
        // requireNonNull throws if no presenter is attached.
        sendRequest(650, 100, Objects.requireNonNull(getPresenter()).new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                sendStart = false;
                // The final argument 1 marks a refresh. maxTime, minTime and adStart are read from
                // shared state when the task runs, not when it is queued.
                return HttpUtils.sendRequest(JokeApi.newsListUrl(),
                        JokeApi.newsListParams(AdConfig.getInstance().extraAds.maxTime, AdConfig.getInstance().extraAds.minTime, AdConfig.getInstance().adStart, 1));
            }
        });
    }

    private void loadMoreNews() {
        // Request code 200 routes the reply to the load-more branch of onNetFinished.
        sendRequest(650, 200, Objects.requireNonNull(getPresenter()).new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                sendStart = false;
                // The final argument 2 marks a load-more page, with the same shared maxTime,
                // minTime and adStart as a refresh.
                return HttpUtils.sendRequest(JokeApi.newsListUrl(),
                        JokeApi.newsListParams(AdConfig.getInstance().extraAds.maxTime, AdConfig.getInstance().extraAds.minTime, AdConfig.getInstance().adStart, 2));
            }
        });
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpResult result) {
        super.onNetFinished(requestId, requestCode, result);
        Logger.logInfo(TAG, "result.StatusCode=" + result.statusCode + ",result.HtmlContents=" + result.htmlContents);
        if (requestCode == 100) {
            //刷新
            try {
                JSONObject jsonObject = new JSONObject(result.htmlContents);
                // A non-empty Error field is shown and the spinner is stopped. The early return
                // skips parsing and loadAd, so no ads are requested.
                if (jsonObject.has("Error") && !TextUtils.isEmpty(jsonObject.getString("Error"))) {
                    showMessage(jsonObject.getString("Error"));
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // An empty page leaves the shared list and adapter untouched.
                if (jsonObject.getJSONArray("NewsList").length() == 0) {
                    showMessage("人家现在有点忙！");
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // Mode 1 is the refresh mode of parseExtraAds, as opposed to mode 2 below.
                AdConfig.getInstance().parseExtraAds(result.htmlContents, 1);
                adapter.setItems(AdConfig.getInstance().extraAds.newsList);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadAd();
            refreshLayout.setRefreshing(false);
        } else if (requestCode == 200) {
            //加载更多
            try {
                JSONObject jsonObject = new JSONObject(result.htmlContents);
                // Resetting to 0 allows the next scroll to the bottom to retry.
                if (jsonObject.has("Error") && !TextUtils.isEmpty(jsonObject.getString("Error"))) {
                    showMessage(jsonObject.getString("Error"));
                    adapter.setLoadState(0);
                    return;
                }
                // An empty page marks the end of the list with load state 2.
                if (jsonObject.getJSONArray("NewsList").length() == 0) {
                    //暂无更多数据
                    showMessage("我也是有底线的！");
                    adapter.setLoadState(2);
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Mode 2 extends the shared list. The adapter is rebound to that list and
                // setLoadState redraws it.
                AdConfig.getInstance().parseExtraAds(result.htmlContents, 2);
                adapter.setItems(AdConfig.getInstance().extraAds.newsList);
                adapter.setLoadState(0);
            } catch (JSONException e) {
                e.printStackTrace();
                adapter.setLoadState(0);
            }
            // Reached after a merged page or a JSON failure, but not after the error or
            // end-of-list returns.
            loadAd();
        }
    }

    private void loadAd() {
        if (nativeExpressAD == null) {
            ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
            // The listener is this fragment, so every ad SDK event arrives in the callbacks below.
            nativeExpressAD = new NativeExpressAD(getContext(), adSize, "YOUR_APP_ID", "YOUR_POS_ID", this);
        }

        // Request three native express ads
        nativeExpressAD.loadAD(3);
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {

    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        // Guarded because the ad callback only needs the adapter when it exists.
        if (adapter != null) {
            adapter.removeAd(nativeExpressADView);
        }
    }

    @Override
    public void onNoAD(AdError adError) {

    }

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        Logger.logInfo(TAG, "onADLoaded");
        // Placement of the ad views among the news rows is decided inside the adapter.
        adapter.addAds(list);
    }
}
