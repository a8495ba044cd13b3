/*
 * Runs the user-info fetch for MyFragment: prepareResponse sends JokeApi's user-info URL and
 * params through HttpUtils and returns that reply.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;

class MyInfoRequest extends RequestManager.RequestTask {

    MyInfoRequest(final MyFragment fragment, RequestManager presenter) {
        presenter.super();
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(final HttpUtils.HttpResult result) {
        return HttpUtils.sendRequest(JokeApi.myInfoUrl(), JokeApi.myInfoParams());
    }

}
