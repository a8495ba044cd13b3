/*
 * Builds the refresh request for the joke feed and returns the reply for IndexFragment's 100 case.
 * It matches LoadMoreJokesTask except that it sends mode 1 with the same shared AdConfig cursors.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.util.Logger;

class RefreshJokesTask extends RequestManager.RequestTask {
    final IndexFragment fragment;

    RefreshJokesTask(IndexFragment fragment, RequestManager manager) {
        manager.super();
        this.fragment = fragment;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult result) {
        sendStart = false;
        String url = JokeApi.jokeListNewUrl();
        // The cursor values are read when the task runs, so they reflect the most recent
        // parseJokeAds.
        String params = JokeApi.jokeListNewParams(
                AdConfig.getInstance().jokeAds.maxId,
                AdConfig.getInstance().jokeAds.minId,
                AdConfig.getInstance().jokeAds.maxTime,
                AdConfig.getInstance().jokeAds.minTime,
                AdConfig.getInstance().adStart, 1, 0);
        Logger.logInfo("HomeIndexFragment", "params=" + params);
        return HttpUtils.sendRequest(url, params);
    }
}
