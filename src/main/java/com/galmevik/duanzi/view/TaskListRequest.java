/*
 * Runs the task-list fetch for TaskFragment: prepareResponse clears the inherited sendStart flag,
 * then sends a request to JokeApi's all-tasks URL and returns the reply.
 */
package com.galmevik.duanzi.view;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.api.RequestManager;

class TaskListRequest extends RequestManager.RequestTask {

    TaskListRequest(final TaskFragment fragment, RequestManager presenter) {
        presenter.super();
    }

    @Override
    public HttpUtils.HttpResult prepareResponse(final HttpUtils.HttpResult result) {
        sendStart = false;
        return HttpUtils.sendRequest(JokeApi.allTaskUrl(), JokeApi.gainShareRewardParams());
    }

}
