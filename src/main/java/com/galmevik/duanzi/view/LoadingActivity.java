/*
 * Splash screen started for a result. It records a time through RateLimiter, then closes after a
 * 1500 ms delay if a user is already logged in, or tries a tourist login with request code 100.
 * finishTask can run from the delay, right after the login reply or both, and its isFinishing
 * check makes a second run do nothing. onDestroy clears the handler so a pending delay cannot fire
 * after the activity is gone.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：记录启动时间，没有登录时以游客身份登录
 */
public class LoadingActivity extends BaseActivity {
	private static final String TAG = LoadingActivity.class.getSimpleName();

	/**
	 * Created on the main thread during activity construction, so finishTask runs there.
	 */
	private Handler handler = new Handler();
	private Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading_layout);

		RateLimiter.getInstance().recordLongTime();

		if (CurrentUser.isLoggedIn()) {
			handler.postDelayed(finishTask, 1500);
		} else {
			touristLogin();
		}
	}

	/**
	 * 游客登录，返回的UserId作为当前用户
	 */
	private void touristLogin() {
		// without a connection sendRequest sends nothing, so the page closes on the timer
		if (!AppUtils.isNetworkConnected(this)) {
			handler.postDelayed(finishTask, 1500);
		}
		sendRequest(1400, 100, presenter.new RequestTask() {
			@Override
			public HttpResult prepareResponse(HttpResult httpResult) {
				return HttpUtils.sendRequest(JokeApi.thirdPartyLoginUrl(), JokeApi.touristLoginParams(AppUtils.generateUniqueId()));
			}
		});
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		super.onNetFinished(requestId, requestCode, result);
		Logger.logInfo(TAG, "result.HtmlContents=" + result.htmlContents);
		if (requestCode == 100) {
			try {
				JSONObject json = new JSONObject(result.htmlContents);
				// A non-empty UserId takes priority; when neither UserId nor Error is present,
				// nothing is shown.
				if (json.has("UserId") && !TextUtils.isEmpty(json.getString("UserId"))) {
					CurrentUser.login(json.getString("UserId"));
				} else if (json.has("Error")) {
					showMessage(json.getString("Error"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs whatever the outcome, including a JSON parse failure, so the caller always
			// receives RESULT_OK.
			finishTask.run();
		}
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback, including a delayed finishTask.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public static void start(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, LoadingActivity.class), requestCode);
	}
}
