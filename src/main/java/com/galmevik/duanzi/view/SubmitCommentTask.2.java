package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;

/**
 * Posts a comment for one joke and tags the reply with its jid so the comment count is found by
 * id.
 */
class SubmitCommentTask extends RequestManager.RequestTask {
    final HomeJokeFragment homeFragment;
    final String jid;
    final String content;

    SubmitCommentTask(HomeJokeFragment homeFragment, RequestManager manager, String jid, String content) {
        manager.super();
        this.homeFragment = homeFragment;
        this.jid = jid;
        this.content = content;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
        HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.publishCommentUrl(), JokeApi.publishCommentParams(jid, content));
        // onNetFinished reads location as the joke id, not a URL.
        result.location = jid;
        return result;
    }
}
