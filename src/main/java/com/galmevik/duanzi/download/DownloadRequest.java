/*
 * Describes one download: the source url, the target directory and file name, and the title and
 * icon shown in the notification.
 */
package com.galmevik.duanzi.download;

import java.io.File;

/**
 * 一次下载：从 url 下载到 dir/fileName，title 和 iconUri 用于通知栏
 */
public class DownloadRequest {
    /**
     * Used as the task key in DownloadManager and as the notification id.
     */
    public final String url;
    public final String dir;
    public final String fileName;
    public final String title;
    public final String iconUri;

    public DownloadRequest(String url, String dir, String fileName, String title, String iconUri) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.title = title;
        this.iconUri = iconUri;
    }

    /** 下载写入的文件 */
    public File getFile() {
        return new File(dir, fileName);
    }
}
