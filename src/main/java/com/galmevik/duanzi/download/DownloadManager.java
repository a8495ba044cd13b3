/*
 * Keeps one download task per url and runs each on its own background thread, which GETs the url
 * into the request's file and can resume from the bytes already on disk with a Range header. The
 * download thread posts progress, completion and failure to a main-looper handler, which passes
 * them to the task's notifier and listener unless the task has been cancelled. The tasks map and
 * each task's listener and notifier are used from the main thread, while running and cancelled are
 * volatile flags shared with the download thread. Callers register a task with addRequest,
 * startDownload or addNotifier, then call start or resume; removeTask cancels the task and removes
 * its notification.
 */
package com.galmevik.duanzi.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galmevik.duanzi.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 下载管理：每个 url 一个任务，在后台线程用 GET 下载到请求的 dir/fileName，
 * 进度和完成在主线程通知监听者和通知栏。
 * 下面的方法都在主线程调用。
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Created lazily by getInstance; it holds only the application context.
     */
    private static DownloadManager instance;

    private final Context context;
    /**
     * Bound to the main looper, so every posted callback runs on the main thread even though
     * download runs on a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by request.url; requests that share a url share one task, file and notification.
     */
    private final HashMap<String, Task> tasks = new HashMap<>();

    private DownloadManager(Context context) {
        // Stores the application context so the singleton does not keep a reference to the
        // Activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /** 登记任务（同一 url 已有任务时沿用） */
    public void addRequest(DownloadRequest request) {
        getTask(request);
    }

    /** 登记任务并设置监听者；autoStart 为 true 时立即开始 */
    public void startDownload(DownloadRequest request, DownloadListener listener, boolean autoStart) {
        // Replaces any earlier listener, which then gets no more callbacks from this task.
        getTask(request).listener = listener;
        if (autoStart) {
            start(request);
        }
    }

    public void addNotifier(DownloadRequest request, DownloadNotifier notifier) {
        getTask(request).notifier = notifier;
    }

    /** 从头开始下载；已在下载时不做任何事 */
    public void start(DownloadRequest request) {
        // With append false the offset is 0, so an existing file is overwritten from the first
        // byte.
        run(getTask(request), false);
    }

    /** 接着已下载的部分继续下载；已在下载时不做任何事 */
    public void resume(DownloadRequest request) {
        // With append true the current file length becomes the offset requested from the server.
        run(getTask(request), true);
    }

    public boolean isDownloading(DownloadRequest request) {
        Task task = tasks.get(request.url);
        return task != null && task.running;
    }

    /** 移除任务：正在下载的停止，不再回调，通知栏的进度一并去掉 */
    public void removeTask(DownloadRequest request) {
        // Removing the task first means a later getTask for this url builds a new task, while the
        // old thread still holds its own reference and sees cancelled at its next read.
        Task task = tasks.remove(request.url);
        if (task != null) {
            task.cancelled = true;
            if (task.notifier != null) {
                task.notifier.cancel();
            }
        }
    }

    /**
     * The request from the first registration is the one kept; later requests with the same url
     * only locate the task, so their dir and fileName are not used.
     */
    private Task getTask(DownloadRequest request) {
        Task task = tasks.get(request.url);
        if (task == null) {
            task = new Task(request);
            tasks.put(request.url, task);
        }
        return task;
    }

    private void run(final Task task, final boolean append) {
        // Returns early while this task has a download in progress, so a second start or resume
        // does not start another thread.
        if (task.running) {
            return;
        }
        task.running = true;
        // Cleared before the thread starts so that an earlier cancel does not stop the new run or
        // drop its callbacks.
        task.cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.download(append);
            }
        }, TAG).start();
    }

    private class Task {
        final DownloadRequest request;
        DownloadListener listener;
        DownloadNotifier notifier;
        volatile boolean running;
        volatile boolean cancelled;

        Task(DownloadRequest request) {
            this.request = request;
        }

        void download(boolean append) {
            File file = request.getFile();
            HttpURLConnection conn = null;
            try {
                file.getParentFile().mkdirs();
                // Resume offset: for example, with 400 bytes already on disk and append true, done
                // is 400 and the request asks for bytes=400-.
                long done = append && file.exists() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(request.url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                // Only 200 and 206 are accepted; any other code is thrown into the catch below and
                // reported through postFailed.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new Exception("http " + code);
                }
                // A 200 means the server sent the whole body and ignored the Range, so the count
                // restarts at 0 and the file is overwritten instead of appended to.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                }
                long length = conn.getContentLength();
                // Example: resuming at 400 with a Content-Length of 600 gives a total of 1000; an
                // unknown length gives -1, as the listener expects.
                long total = length < 0 ? -1 : done + length;
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(file, done > 0);
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                int n;
                try {
                    while ((n = in.read(buffer)) != -1) {
                        // Cancellation is seen only between reads; the method then returns without
                        // posting finished or failed, clears running itself, and the finally
                        // blocks still close the streams and disconnect.
                        if (cancelled) {
                            running = false;
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Multiplied as a long; for example, 250 of 1000 bytes gives 25, and an
                        // unknown total keeps the progress at 0.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        // Posts only when the whole percentage changes, so there are at most about
                        // 101 progress posts per run.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(done, total, progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Posted after the streams are closed, so the file is fully written when the
                // listener receives the path.
                postFinished(file.getAbsolutePath());
            } catch (Exception e) {
                // Network, HTTP-status and file errors all end here; the listener has no failure
                // callback, so only the notifier learns of the failure.
                Logger.logError(TAG, "download failed: " + request.url + ", " + e);
                postFailed();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void postProgress(final long done, final long total, final int progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread when the callback runs, so progress queued
                    // before removeTask is dropped.
                    if (cancelled) {
                        return;
                    }
                    if (notifier != null) {
                        notifier.onProgress(progress);
                    }
                    if (listener != null) {
                        listener.onProgress(done, total, progress);
                    }
                }
            });
        }

        private void postFinished(final String path) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the cancel check so that a cancelled task is never left
                    // marked as running.
                    running = false;
                    if (cancelled) {
                        return;
                    }
                    if (notifier != null) {
                        notifier.onFinished();
                    }
                    if (listener != null) {
                        listener.onFinished(path);
                    }
                }
            });
        }

        private void postFailed() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    running = false;
                    // A failure is reported only to the notifier.
                    if (!cancelled && notifier != null) {
                        notifier.onFailed();
                    }
                }
            });
        }
    }
}
