/*
 * Shows one advertised app's detail page and drives its download and install. onCreate reads the
 * ad id from the intent, loadAdDetail fetches the detail through the base class request path, and
 * onNetFinished parses the reply into adInfo before updateViews fills the views and registers
 * downloadTask with the download manager. The button then opens the installed app or starts or
 * resumes that task. Meanwhile downloadListener turns progress into a percentage label and, once
 * finished, renames the temporary file and hands the apk to the installer. adInfo and downloadTask
 * stay null until a reply is parsed.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.image.ImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmevik.duanzi.download.DownloadListener;
import com.galmevik.duanzi.download.DownloadManager;
import com.galmevik.duanzi.download.DownloadRequest;
import com.galmevik.duanzi.model.AdInfo;
import com.galmevik.duanzi.util.ApkInstaller;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.FileUtil;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.ImageAdapter;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.widget.HorizontalListView;

import java.io.File;

import org.json.JSONObject;

public class AdDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "AdDetailActivity";
	/**
	 * Ad id read from the "adid" extra; it is sent with the detail request and reported when a
	 * download finishes.
	 */
	String adId;

	private AdInfo adInfo;

	private ImageView iconView;
	private TextView titleView,sizeView,descView;
	private TextView downloadButton;

	private TextView introduceView;
	private HorizontalListView picturesList;
	private ImageAdapter adapter;

	/**
	 * Built in updateViews from adInfo, so it stays null until a detail reply has been parsed.
	 */
	DownloadRequest downloadTask = null;

	private String title = "应用详情";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_addetail_layout);
		initTitleBar(title);

		// start puts the id under this key; a missing or empty id closes the screen before any
		// view or request is set up.
		adId = getIntent().getStringExtra("adid");
		if(TextUtils.isEmpty(adId)){
			finish();
			return;
		}

		iconView = (ImageView) findViewById(R.id.ifindad_icon);
		titleView = (TextView) findViewById(R.id.ifindad_title);
		sizeView = (TextView) findViewById(R.id.ifindad_size);
		descView = (TextView) findViewById(R.id.ifindad_desc);
		downloadButton = (TextView) findViewById(R.id.ifindad_download);

		picturesList = (HorizontalListView) findViewById(R.id.addetail_prts);
		introduceView = (TextView) findViewById(R.id.addetail_introduce);

		adapter = new ImageAdapter(this);
        picturesList.setAdapter(adapter);

		downloadButton.setOnClickListener(this);

		// Runs last so the adapter and views already exist when the reply comes back.
		loadAdDetail();
	}

	private void updateViews() {
		if (adInfo == null) {
			return;
		}
		titleView.setText(adInfo.title);
		descView.setText(adInfo.desc);
		sizeView.setText(AppUtils.formatFileSize(adInfo.packageSize));
		ImageLoader.getInstance().displayImage(adInfo.iconUrl, iconView, ImageOptions.loadingOptions());
		adapter.setItems(adInfo.imageUrls);
		introduceView.setText(adInfo.introduce);

		// The label mirrors the check onClick repeats, so a button reading "open" launches the app
		// instead of downloading it.
		if(AppUtils.isPackageInstalled(this,adInfo.packageName)){
			downloadButton.setText("打开");
		}else{
			downloadButton.setText("下载");
		}

		// The file is saved under the package name with a ".temp" suffix that onFinished strips:
		// for package com.a.b the download lands as com.a.b.apk.temp and becomes com.a.b.apk.
		downloadTask = new DownloadRequest(adInfo.fileName, FileUtil.getDownloadDir(JokeApplication.getAppContext()), adInfo.packageName + ".apk.temp",
				"应用下载", "file:///android_asset/ic_launcher.png");
		downloadListener.adId = adInfo.adId;
		// The request is removed and then registered again so the manager's entry for this file
		// uses downloadListener, which now carries this ad's id.
		DownloadManager.getInstance(this).removeTask(downloadTask);
		DownloadManager.getInstance(this).startDownload(downloadTask, downloadListener, false);
	}

	@Override
	public void onClick(View view) {
		if (view == downloadButton && adInfo != null) {
			// Checked again at click time because the app may have been installed after
			// updateViews set the label.
			if(AppUtils.isPackageInstalled(this, adInfo.packageName)){
				//打开
				AppUtils.launchApp(this,adInfo.packageName);
			}else{
				startDownload();
			}
		}
	}

	public static void start(Activity context, String adId) {
		Intent intent = new Intent(context, AdDetailActivity.class);
        intent.putExtra("adid", adId);
        context.startActivity(intent);
	}

	private void startDownload() {
		// An ad without a file name cannot be downloaded, so only an error message is shown.
		if (TextUtils.isEmpty(adInfo.fileName)) {
			showMessage("下载错误");
			return;
		}
		// A task the manager already has is resumed; otherwise it is started and the start is
		// announced.
		if (DownloadManager.getInstance(this).isDownloading(downloadTask)) {
			DownloadManager.getInstance(this).resume(downloadTask);
		} else {
			DownloadManager.getInstance(this).start(downloadTask);
			showMessage("开始下载");
		}
	}

	private void loadAdDetail() {
        // Request code 1 is what onNetFinished matches to recognise this reply.
        sendRequest(1000, 1, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult result) {
                String url = JokeApi.adInfoUrl();
                String params = JokeApi.adInfoParams(adId);
                return HttpUtils.sendRequest(url, params);
            }
        });
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		super.onNetFinished(requestId, requestCode, result);

        Logger.logInfo(TAG,"result.StatusCode="+result.statusCode+",result.HtmlContents"+result.htmlContents);

		if (requestCode == 1) {
            try {
                JSONObject objRoot = new JSONObject(result.htmlContents);
                // A non-empty Error string is shown and the method returns before updateViews; an
                // empty one counts as success.
                if (objRoot.has("Error") && !TextUtils.isEmpty(objRoot.getString("Error"))) {
                    showMessage(objRoot.getString("Error"));
                    return;
                }

                // A parse failure is swallowed and leaves adInfo as it was, so updateViews returns
                // at once if it is still null.
                adInfo = new AdInfo(objRoot);
            } catch (Exception e) {

            }
			updateViews();
		}
	}
	DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onProgress(long finishedSize, long totalSize, int progress) {
			Logger.logInfo(TAG,"totalSize="+totalSize+",finishedSize="+finishedSize);

			try{
				// Scaled before dividing so integer division keeps the percent: 3,000 of 12,000
				// bytes gives 300,000 / 12,000 = 25. A zero totalSize throws, and the catch leaves
				// the label unchanged.
				long part = finishedSize*100;
				int percent = (int)(part/totalSize);
				downloadButton.setText(""+(percent)+"%");
			}catch (Exception e){}

		}

		@Override
		public void onFinished(final String diskPath) {
			Logger.logInfo(TAG,"download finished,filepath="+diskPath);
			try {
				// Posted through runOnUiThread so the label changes on the UI thread whichever
				// thread delivers this callback.
				AdDetailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadButton.setText("安装");
					}
				});

			}
			catch (Exception e) {

			}

			ReportService.reportAdClose(JokeApplication.getAppContext(), adId, packageName);
			Logger.logInfo(TAG,"download finished,filepath=" + diskPath);

			File tempFile = new File(diskPath);

			// strip the ".temp" suffix to get the final apk path
			File apkfile = new File(diskPath.substring(0, diskPath.length() - 5));

			// An older apk at the target path is deleted first so the rename can take its name.
			if (apkfile.exists()) {
				apkfile.delete();
			}
			tempFile.renameTo(apkfile);

			Logger.logInfo(TAG,"fileapk=" + apkfile.exists()+","+apkfile.getAbsolutePath());

			File file = new File(diskPath.substring(0, diskPath.length() - 5));

			// The installer is started from the current top activity, which need not be this
			// screen.
			ApkInstaller.install(JokeApplication.getTopActivity(), file);
		}
	};

}
