/*
 * Reports one shared joke to the report endpoint with action code "1", and returns the reply for
 * IndexFragment's 500 case.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.view.base.BaseFragment;

class ReportShareTask extends RequestManager.RequestTask {
    final BaseFragment fragment;
    final Joke joke;

    ReportShareTask(BaseFragment fragment, RequestManager manager, Joke joke) {
        // Binds this inner task to the RequestManager instance passed in.
        manager.super();
        this.fragment = fragment;
        this.joke = joke;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult result) {
        // The incoming result is discarded and replaced by the reply.
        result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(joke.jid, "1", null));
        // The joke id lets share find the joke in the list.
        result.location = joke.jid;
        return result;
    }
}
