/*
 * Posts an action for one joke, its jid and an action type, to the report URL, ignoring the
 * incoming httpResult. It stores the jid in result.location so the fragment's request-400 handler
 * can mark that same joke as praised.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;

class LikeJokeTabTask extends RequestManager.RequestTask {
    final HomeJokeFragment homeFragment;
    final String jid;
    final String type;

    LikeJokeTabTask(HomeJokeFragment homeFragment, RequestManager manager, String jid, String type) {
        manager.super();
        this.homeFragment = homeFragment;
        this.jid = jid;
        this.type = type;
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult httpResult) {
        HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.reportJokeUrl(), JokeApi.reportParams(jid, type, null));
        result.location = jid;
        return result;
    }
}
