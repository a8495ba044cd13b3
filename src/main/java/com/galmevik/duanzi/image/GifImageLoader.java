/*
 * Loads a GIF by url into a GifImageView, taking the bytes from a static in-memory cache or
 * downloading them on a ParallelTask while the wheel and text show the percentage. The view's tag
 * holds the url it currently wants, and progress or results for any other url are not shown, so a
 * reused view displays only its latest request. Each decoded drawable is added to the static
 * drawables list, which is stopped and recycled elsewhere.
 */
package com.galmevik.duanzi.image;

import android.view.View;
import android.widget.TextView;

import com.galmevik.duanzi.util.Logger;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * GIF 加载：后台下载（进度显示在 wheel 和 percentText 上），内容按 url 缓存在 cache，
 * 显示的 GifDrawable 记在 drawables 里，由页面统一停止和回收。
 */
public class GifImageLoader {
    private static final String TAG = "GifImageLoader";

    /** url -> GIF 内容 */
    public static HashMap<String, byte[]> cache = new HashMap<>();
    /** 已显示的 GifDrawable */
    public static ArrayList<GifDrawable> drawables = new ArrayList<>();

    /**
     * failImageRes 为加载失败时显示的图片资源，0 表示不显示
     */
    public static void display(final String url, final GifImageView view, final ProgressWheel wheel,
                               final TextView percentText, final int failImageRes) {
        // Set first, so any earlier download still running for this view no longer matches and its
        // updates are ignored.
        view.setTag(url);
        byte[] bytes = cache.get(url);
        // A cache hit is shown at once with no progress UI and no network request.
        if (bytes != null) {
            show(url, bytes, view, wheel, percentText, failImageRes);
            return;
        }
        // Clears the old image so it is not shown while the new one loads.
        view.setImageDrawable(null);
        wheel.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);
        wheel.setInstantProgress(0);
        percentText.setText("0%");
        // Downloads are not shared, so two views or repeated calls with the same uncached url each
        // start their own request.
        new ParallelTask<String, Integer, byte[]>() {
            @Override
            protected byte[] doInBackground(String... params) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // A non-200 response returns null, which leads to the fail image.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    // Uses the Content-Length as the initial capacity when it is known.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? total : 8192);
                    byte[] buffer = new byte[8192];
                    // Starts at 0 because "0%" is already on screen; for example, 3000 of 12000
                    // bytes publishes 25.
                    int lastPercent = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (total > 0) {
                            // 100L keeps the multiplication in long, so it does not overflow for
                            // large files.
                            int percent = (int) (out.size() * 100L / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                publishProgress(percent);
                            }
                        }
                    }
                    in.close();
                    return out.toByteArray();
                } catch (Exception e) {
                    Logger.logError(TAG, "load gif failed: " + url + ", " + e);
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (url.equals(view.getTag())) {
                    // The wheel takes a fraction, so a value of 25 becomes 0.25.
                    wheel.setProgress(values[0] / 100f);
                    percentText.setText(values[0] + "%");
                }
            }

            @Override
            protected void onPostExecute(byte[] result) {
                // Cached even if the view has moved on to another url, so a later display of this
                // url is a cache hit; failures are not cached and are tried again.
                if (result != null) {
                    cache.put(url, result);
                }
                if (url.equals(view.getTag())) {
                    // With a null result, show hides the progress views and applies the fail
                    // image.
                    show(url, result, view, wheel, percentText, failImageRes);
                }
            }
        }.executeParallel(url);
    }

    private static void show(String url, byte[] bytes, GifImageView view, ProgressWheel wheel,
                             TextView percentText, int failImageRes) {
        // A decode failure is handled like a failed download.
        GifDrawable drawable = null;
        if (bytes != null) {
            try {
                drawable = new GifDrawable(bytes);
            } catch (Exception e) {
                Logger.logError(TAG, "decode gif failed: " + url + ", " + e);
            }
        }
        wheel.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        // Each show creates and records a new GifDrawable, even for a url that is already cached.
        if (drawable != null) {
            drawables.add(drawable);
            view.setImageDrawable(drawable);
        } else if (failImageRes != 0) {
            // When failImageRes is 0, the view keeps its current content: empty after a download,
            // or the previous image after a cache hit that failed to decode.
            view.setImageResource(failImageRes);
        }
    }
}
