package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.util.Logger;

/**
 * Fetches the first page: paging mode 1, page size 5, using the cursor, category and keyword held
 * in AdConfig.
 */
class RefreshJokesTask extends RequestManager.RequestTask {
    final HomeJokeFragment homeFragment;

    RefreshJokesTask(HomeJokeFragment homeFragment, RequestManager manager) {
        manager.super();
        this.homeFragment = homeFragment;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
        // Cleared before sending; its meaning belongs to RequestManager.
        sendStart = false;
        String url = JokeApi.jokeListNewUrl();
        // Reads the shared cursor at send time, so a parse that finished earlier decides the ids
        // sent.
        String params = JokeApi.jokeListNewParams(AdConfig.getInstance().bannerAds.category, AdConfig.getInstance().bannerAds.lastId, AdConfig.getInstance().bannerAds.firstId,
                AdConfig.getInstance().bannerAds.keyword, AdConfig.getInstance().adStart, 1, 5);
        Logger.logInfo("HomeJokeFragment", "params=" + params);
        httpResult = HttpUtils.sendRequest(url, params);
        return httpResult;
    }
}
