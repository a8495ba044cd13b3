/*
 * Shared base for the app's screens: it registers each screen with JokeApplication while it is
 * alive, owns the RequestManager that runs network work, and receives that work's ResultCallback
 * events. Subclasses call sendRequest, which checks connectivity and hands the presenter a task
 * under one packed id. The base callbacks log failures and non-200 statuses and show them as
 * toasts. Toasts go through a handler, so showMessage can be called from any thread, and pending
 * toasts are dropped in onDestroy. setContentView also removes the title and either makes the
 * status bar translucent or goes fullscreen.
 */
package com.galmevik.duanzi.view.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.RequestManager;
import com.galmevik.duanzi.api.ResultCallback;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.util.ToastUtils;

/**
 * 基类 提供了网络访问回调的基本方法
 */
public class BaseActivity extends FragmentActivity implements ResultCallback {

	/**
	 * Created in onCreate, so it is null before then; BaseFragment reaches it through the host
	 * activity.
	 */
	public RequestManager presenter;
	/**
	 * Made with the no-argument constructor while the activity is being constructed, so it posts
	 * to that thread; showMessage goes through it so toasts are shown there even when called from
	 * a worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ToastUtils.showToast(JokeApplication.getAppContext(), (String) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		JokeApplication.addActivity(this);
		// Created before super.onCreate so it already exists when a subclass's onCreate sends
		// requests after its own super call.
		presenter = new RequestManager(this);
		super.onCreate(savedInstanceState);

	}

	@Override
	public void setContentView(int layoutResID) {

		// status bar handling for android 4.4 or above
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request comes before the content is set, because Android requires window
		// features to be requested before content is added.
		super.setContentView(layoutResID);

		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// Only layouts containing a statusbar_layout view get a translucent status bar, with
			// that view sized to the bar's height so content starts below it; other layouts, and
			// all devices below KitKat, go fullscreen.
			View statusBar = findViewById(R.id.statusbar_layout);
			if (statusBar != null) {
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				int statusBarHeight = getStatusBarHeight(getBaseContext());
				ViewGroup.LayoutParams params = statusBar.getLayoutParams();
				if (null != params) {
					params.height = statusBarHeight;
				}

			} else {
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}

		} else {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	public void initTitleBar(String title) {
		View view = findViewById(R.id.back);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		view = findViewById(R.id.title);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(title);
		}
	}

	@Override
	protected void onDestroy() {
		JokeApplication.removeActivity(this);
		// Drops queued toasts so none is shown after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 隐藏键盘
	 */
	protected void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	public static int getStatusBarHeight(Context context) {
		/**
		 * 获取状态栏高度
		 **/
		int statusBarHeight = 0;
		// 获取status_bar_height资源的ID
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// If the platform lacks the resource, getIdentifier gives 0 and the height stays 0.
		if (resourceId > 0) {
			// 根据资源ID获取响应的尺寸值
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	public void showMessage(String content) {
		Message msg = Message.obtain();
		msg.obj = content;
		handler.sendMessage(msg);
	}

	@Override
	public void onFailure(int requestId, String error) {
		Logger.logInfo("onNetError", "Error=" + error);
		showMessage(error);
	}

	@Override
	public void onStatus(int requestId) {
	}

	@Override
	public void onNetStart(int requestId) {

	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {

		// These returns end only this base method; subclasses that call super first still go on
		// with their own handling.
		if (result == null) {
			Logger.logInfo("onNetFinished", "result==null");
			return;
		}
		// Any status other than 200, for example 500, is shown as the toast "StatusCode=500".
		if (result != null && result.statusCode != 200) {
			Logger.logInfo("onNetFinished", "StatusCode=" + result.statusCode);
			showMessage("StatusCode=" + result.statusCode);
			return;
		}

	}

	@Override
	public void onProgress(int requestId, int progress) {

	}

	public void sendRequest(int requestId, int requestCode, RequestManager.RequestTask task) {
		if (!AppUtils.isNetworkConnected(this)) {
			showMessage("无网络连接");
			return;
		}
		// Packs the code into the upper 16 bits and the id into the lower 16 so both travel as one
		// int: login's (100, 100) gives 100*65536 + 100 = 6553700. An id above 0xffff loses its
		// high bits.
		presenter.submit((requestCode << 16) | (requestId & 0xffff), task);
	}
}
