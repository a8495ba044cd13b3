/*
 * Builds the page-load request for the joke feed and returns the server's reply for
 * IndexFragment's 200 case. When it runs, it reads the cursors (max and min id, max and min time,
 * adStart) from the shared AdConfig and sends them with mode 2.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.util.Logger;

class LoadMoreJokesTask extends RequestManager.RequestTask {
    final IndexFragment fragment;

    LoadMoreJokesTask(IndexFragment fragment, RequestManager manager) {
        manager.super();
        this.fragment = fragment;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult result) {
        // Clears the sendStart flag inherited from RequestTask before sending.
        sendStart = false;
        String url = JokeApi.jokeListNewUrl();
        String params = JokeApi.jokeListNewParams(
                AdConfig.getInstance().jokeAds.maxId,
                AdConfig.getInstance().jokeAds.minId,
                AdConfig.getInstance().jokeAds.maxTime,
                AdConfig.getInstance().jokeAds.minTime,
                AdConfig.getInstance().adStart, 2, 0);
        Logger.logInfo("HomeIndexFragment", "params=" + params);
        return HttpUtils.sendRequest(url, params);
    }
}
