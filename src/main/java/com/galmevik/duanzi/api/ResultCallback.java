package com.galmevik.duanzi.api;

public interface ResultCallback {
    void onProgress(int curRate, int totalRate);

    void onComplete2(int taskId, int errorCode, HttpUtils.HttpResult result);

    void onFailure(int taskId, String errorMessage);

    void onStatus(int taskId);

    void onCode(int code);
}
