/*
 * Builds the load-more request from the cursor ids and times in the shared AdConfig.bannerAds plus
 * adStart, with paging argument 2 and 5. It sends the request synchronously through HttpUtils and
 * logs the params under the fragment's tag. HomeJokeFragment handles the reply as request 100's
 * sibling, code 200.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.helper.AdConfig;
import com.galmevik.duanzi.util.Logger;

class LoadMoreJokeTabTask extends RequestManager.RequestTask {
    final HomeJokeFragment homeFragment;

    LoadMoreJokeTabTask(HomeJokeFragment homeFragment, RequestManager manager) {
        manager.super();
        this.homeFragment = homeFragment;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
        sendStart = false;
        String url = JokeApi.jokeListNewUrl();
        // The ids and times from the latest parse set where this page starts.
        String params = JokeApi.jokeListNewParams(AdConfig.getInstance().bannerAds.maxId, AdConfig.getInstance().bannerAds.minId, AdConfig.getInstance().bannerAds.maxTime,
                AdConfig.getInstance().bannerAds.minTime, AdConfig.getInstance().adStart, 2, 5);
        Logger.logInfo("HomeJokeFragment", "params=" + params);
        return HttpUtils.sendRequest(url, params);
    }
}
