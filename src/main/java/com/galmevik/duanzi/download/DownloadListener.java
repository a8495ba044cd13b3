package com.galmevik.duanzi.download;

/**
 * 下载回调，在主线程调用；adId、placeId、packageName 由使用者填写，供上报用
 */
public abstract class DownloadListener {
    /**
     * DownloadManager never reads these fields; they are carried along only for the caller's
     * reporting.
     */
    public String adId;
    public String placeId;
    public String packageName;

    /** finishedSize/totalSize 为字节数，totalSize 未知时为 -1；progress 为 0-100 */
    public void onProgress(long finishedSize, long totalSize, int progress) {
    }

    /** filePath 为下载写入的文件（DownloadRequest 的 dir/fileName） */
    public abstract void onFinished(String filePath);
}
