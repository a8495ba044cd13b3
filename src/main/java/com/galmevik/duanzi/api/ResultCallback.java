/*
 * Callback contract for network work, reporting start, progress, status, completion with an
 * HttpResult, or failure.
 */
package com.galmevik.duanzi.api;

public interface ResultCallback {
    void onProgress(int curRate, int totalRate);

    void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result);

    void onFailure(int requestId, String errorMessage);

    void onStatus(int requestId);

    void onNetStart(int requestId);
}
