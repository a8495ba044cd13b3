/*
 * Downloads APK files for advertised apps and for app updates, then installs each file when it
 * finishes. Both methods build a DownloadListener and register a DownloadRequest with the shared
 * DownloadManager. They then attach the listener and a notification, start the request and show a
 * toast. The file is written under a .temp suffix and renamed to the plain .apk name only in
 * onFinished, so an unfinished file never has the final name.
 */
package com.galmevik.duanzi.helper;

import android.text.TextUtils;
import android.widget.Toast;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.download.DownloadListener;
import com.galmevik.duanzi.download.DownloadManager;
import com.galmevik.duanzi.download.DownloadNotifier;
import com.galmevik.duanzi.download.DownloadRequest;
import com.galmevik.duanzi.model.AdPlaceInfo;
import com.galmevik.duanzi.model.UpdateInfo;
import com.galmevik.duanzi.util.ApkInstaller;
import com.galmevik.duanzi.util.FileUtil;
import com.galmevik.duanzi.util.Logger;

import java.io.File;

public class DownloadHelper {
	private static String tag = "DownloadHelper";

	/**
	 * Returns without doing anything when pkgUrl is null or empty; adInfo itself must not be null.
	 */
	public static void downloadApp(AdPlaceInfo adInfo) {
		if (TextUtils.isEmpty(adInfo.pkgUrl)) {
			return;
		}

		DownloadListener listener = new DownloadListener() {
			@Override
			public void onFinished(String tempPath) {
				// adId and placeId are read from the listener fields assigned below, before the
				// request starts, so the close report carries this ad's ids.
				ReportService.reportAdClose(
						JokeApplication.getAppContext(), adId, placeId);
				Logger.logInfo(tag, "download finished,filepath=" + tempPath);

				File tempapk = new File(tempPath);
				// Dropping the last 5 characters removes ".temp": "/dl/pkg.apk.temp" becomes
				// "/dl/pkg.apk".
				File fileapk = new File(tempPath.substring(0,
						tempPath.length() - 5));
				// Any earlier file with the final name is deleted so that the renamed download
				// takes its place.
				if (fileapk.exists()) {
					fileapk.delete();
				}

				tempapk.renameTo(fileapk);
				Logger.logInfo(tag, "fileapk=" + fileapk.exists() + ","
						+ fileapk.getAbsolutePath());

				// The installer gets a new File built from the same stripped path and is launched
				// from the current top activity.
				ApkInstaller.install(JokeApplication.getTopActivity(), new File(
						tempPath.substring(0, tempPath.length() - 5)));
			}
		};
		listener.adId = adInfo.adId;
		listener.placeId = adInfo.placeId;
		// Saved in the app download directory as the package name plus ".apk.temp"; the last two
		// arguments are the notification title and icon.
		final DownloadRequest request = new DownloadRequest(adInfo.pkgUrl,
				FileUtil.getDownloadDir(JokeApplication.getAppContext()), adInfo.pkgName + ".apk.temp",
				"应用下载", "file:///android_asset/ic_launcher.png");
		// The request is added, given the listener and the notifier, and only then started.
		DownloadManager.getInstance(JokeApplication.getAppContext()).addRequest(request);
		DownloadManager.getInstance(JokeApplication.getAppContext()).startDownload(request,
				listener, false);
		DownloadManager.getInstance(JokeApplication.getAppContext()).addNotifier(request,
				new DownloadNotifier(JokeApplication.getAppContext(), request));
		DownloadManager.getInstance(JokeApplication.getAppContext()).start(request);
		// The toast appears as soon as the start is requested, not when the download completes.
		Toast.makeText(JokeApplication.getAppContext(), "开始下载", Toast.LENGTH_SHORT)
				.show();

	}

	/**
	 * Follows the same flow as downloadApp but sends no ad report; it returns early on a null info
	 * or an empty downloadUrl.
	 */
	public static void downloadUpdate(UpdateInfo updateInfo){
		if(updateInfo == null){
			return;
		}
		if(TextUtils.isEmpty(updateInfo.downloadUrl)){
			return;
		}

		DownloadListener listener = new DownloadListener() {
			@Override
			public void onFinished(String tempPath) {
				Logger.logInfo(tag, "download finished,filepath=" + tempPath);

				File tempapk = new File(tempPath);
				File fileapk = new File(tempPath.substring(0,
						tempPath.length() - 5));
				if (fileapk.exists()) {
					fileapk.delete();
				}

				tempapk.renameTo(fileapk);
				Logger.logInfo(tag, "fileapk=" + fileapk.exists() + ","
						+ fileapk.getAbsolutePath());

				ApkInstaller.install(JokeApplication.getTopActivity(), new File(
						tempPath.substring(0, tempPath.length() - 5)));
			}
		};

		// The file name joins the app's package name and the update version, so version 12 gives
		// "<package>_12.apk.temp" and each version gets its own temp file.
		final DownloadRequest request = new DownloadRequest(updateInfo.downloadUrl,
				FileUtil.getDownloadDir(JokeApplication.getAppContext()), JokeApplication.getAppContext().getPackageName()
				+ "_" + updateInfo.version + ".apk.temp",
				"应用下载", "file:///android_asset/ic_launcher.png");
		DownloadManager.getInstance(JokeApplication.getAppContext()).addRequest(request);
		DownloadManager.getInstance(JokeApplication.getAppContext()).startDownload(request,
				listener, false);
		DownloadManager.getInstance(JokeApplication.getAppContext()).addNotifier(request,
				new DownloadNotifier(JokeApplication.getAppContext(), request));
		DownloadManager.getInstance(JokeApplication.getAppContext()).start(request);
		Toast.makeText(JokeApplication.getAppContext(), "开始下载", Toast.LENGTH_SHORT)
				.show();
	}
}
