package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.model.Joke;

/**
 * Sends report type "1" for a joke after a successful share.
 */
class LikeJokeTask extends RequestManager.RequestTask {
    final HomeJokeFragment homeFragment;
    final Joke joke;

    LikeJokeTask(HomeJokeFragment homeFragment, RequestManager manager, Joke joke) {
        manager.super();
        this.homeFragment = homeFragment;
        this.joke = joke;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
        // The Joke object is captured when the task is built, so a later feed reload does not
        // change which jid is sent.
        HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(joke.jid, "1", null));
        result.location = joke.jid;
        return result;
    }
}
