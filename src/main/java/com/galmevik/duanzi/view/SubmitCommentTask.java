/*
 * Posts a comment's text for one joke to the comment endpoint and returns the reply for
 * IndexFragment's 300 case, which updates that joke's comment state.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.view.base.BaseFragment;

class SubmitCommentTask extends RequestManager.RequestTask {
    final BaseFragment fragment;
    final String jokeId;
    final String content;

    SubmitCommentTask(BaseFragment fragment, RequestManager manager, String jokeId, String content) {
        manager.super();
        this.fragment = fragment;
        this.jokeId = jokeId;
        this.content = content;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult result) {
        // The text is sent as typed; IndexFragment has already dropped empty input.
        result = HttpUtils.sendRequest(JokeApi.publishCommentUrl(), JokeApi.publishCommentParams(jokeId, content));
        // jokeAds.comment looks the joke up by this id rather than by row position.
        result.location = jokeId;
        return result;
    }
}
