/*
 * Differs from the load-more task only in paging argument 1. HomeJokeFragment handles its reply as
 * request 100: a non-empty list is parsed in mode 1, handed to the adapter, and followed by an ad
 * request, while an Error field or an empty list keeps the current feed.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.util.Logger;

/**
 * Fetches the first page: paging mode 1, joke type 5, using the cursor ids and times held in
 * AdConfig.bannerAds.
 */
class RefreshJokeTabTask extends RequestManager.RequestTask {
    final HomeJokeFragment homeFragment;

    RefreshJokeTabTask(HomeJokeFragment homeFragment, RequestManager manager) {
        manager.super();
        this.homeFragment = homeFragment;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
        sendStart = false;
        String url = JokeApi.jokeListNewUrl();
        String params = JokeApi.jokeListNewParams(AdConfig.getInstance().bannerAds.maxId, AdConfig.getInstance().bannerAds.minId, AdConfig.getInstance().bannerAds.maxTime,
                AdConfig.getInstance().bannerAds.minTime, AdConfig.getInstance().adStart, 1, 5);
        Logger.logInfo("HomeJokeFragment", "params=" + params);
        return HttpUtils.sendRequest(url, params);
    }
}
