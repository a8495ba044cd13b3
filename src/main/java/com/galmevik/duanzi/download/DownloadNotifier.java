/*
 * Shows one download as a system notification whose id comes from the url, so every update
 * replaces the same entry. The constructor sets up the channel (Android O and later), the builder
 * and an optional large icon taken from assets. The progress, finished and failed calls change
 * that single builder and post it again, and cancel removes the notification.
 */
package com.galmevik.duanzi.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galmevik.duanzi.R;

import java.io.InputStream;

/**
 * 通知栏下载进度，通知 id 为 url 的 hashCode
 */
public class DownloadNotifier {
    private static final String CHANNEL_ID = "download";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder builder;
    private final int id;

    public DownloadNotifier(Context context, DownloadRequest request) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the title of the request being built; the channel id "download"
            // is shared by all notifiers.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, request.title, NotificationManager.IMPORTANCE_LOW));
        }
        // Two urls with the same hashCode share and overwrite one notification.
        id = request.url.hashCode();
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(request.title)
                .setContentText(request.fileName)
                .setOnlyAlertOnce(true);
        if (request.iconUri != null && request.iconUri.startsWith(ASSET_PREFIX)) {
            try {
                InputStream in = context.getAssets().open(request.iconUri.substring(ASSET_PREFIX.length()));
                builder.setLargeIcon(BitmapFactory.decodeStream(in));
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public void onProgress(int progress) {
        // Ongoing while progressing; setOnlyAlertOnce keeps the repeated notify calls from
        // alerting each time.
        builder.setOngoing(true).setProgress(100, progress, false).setContentText(progress + "%");
        notificationManager.notify(id, builder.build());
    }

    public void onFinished() {
        // A progress of 0, 0 removes the bar and setOngoing(false) lets the user dismiss the
        // entry.
        builder.setOngoing(false).setProgress(0, 0, false).setContentText("下载完成");
        notificationManager.notify(id, builder.build());
    }

    public void onFailed() {
        builder.setOngoing(false).setProgress(0, 0, false).setContentText("下载失败");
        notificationManager.notify(id, builder.build());
    }

    public void cancel() {
        notificationManager.cancel(id);
    }
}
