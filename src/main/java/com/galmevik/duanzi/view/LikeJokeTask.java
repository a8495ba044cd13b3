/*
 * Sends one joke's like, as the given report action code, to the report endpoint and returns the
 * reply for IndexFragment's 400 case.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;

class LikeJokeTask extends RequestManager.RequestTask {
    final IndexFragment fragment;
    final String jokeId;
    final String action;

    LikeJokeTask(IndexFragment fragment, RequestManager manager, String jokeId, String action) {
        // manager.super() binds this inner RequestTask to the RequestManager that IndexFragment
        // gets from getPresenter().
        manager.super();
        this.fragment = fragment;
        this.jokeId = jokeId;
        this.action = action;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult result) {
        // The incoming result is not used; it is replaced by the server's reply.
        result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(jokeId, action, null));
        // The joke id is set so praise can find the joke.
        result.location = jokeId;
        return result;
    }
}
