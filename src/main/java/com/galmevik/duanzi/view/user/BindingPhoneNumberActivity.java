/*
 * Screen where the user enters a phone number, requests a verification code, and submits the
 * number with a password and that code. Both requests use id 1200 and are told apart in
 * onNetFinished by request code: 1 for the code request, 2 for the submission. A successful code
 * request starts a 60-second countdown on the code button, driven by countdownHandler. Subclasses
 * can change codeType, title, submit and onSubmitted to reuse the flow; by default, success
 * returns RESULT_OK to the caller and closes the screen.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 绑定手机号界面
 */
public class BindingPhoneNumberActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneEditText;
	private EditText codeEditText;
	private EditText pwdEditText;// 填写绑定手机的密码
	private TextView getCodeButton;
	private TextView submitButton;
	protected TextView tipView;
	protected String title = "绑定手机号";
	// the reset password screen built on this one sets its own code type
	protected int codeType = 1;

	/**
	 * The countdown shows countdownLeft, decrements it and reposts itself every 1000 ms; from 60
	 * the button reads 60s down to 1s, then the next tick resets the count to 60 and re-enables
	 * the button, about one minute in all.
	 */
	private int countdownTotal = 60;// 重复验证时间间隔,单位:秒
	private int countdownLeft = 60;

	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (countdownLeft > 0) {
				getCodeButton.setText(countdownLeft + "s");
				countdownLeft--;
				countdownHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				countdownLeft = countdownTotal;
				getCodeButton.setText("获取验证码");
				getCodeButton.setEnabled(true);
			}
		}
	};

	private static final String TAG = RegisterActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypassword_layout);
		initTitleBar(title);
		phoneEditText = (EditText) findViewById(R.id.modifypwd_phonenumber);
		codeEditText = (EditText) findViewById(R.id.modifypwd_code);
		getCodeButton = (TextView) findViewById(R.id.modifypwd_getcode);
		pwdEditText = (EditText) findViewById(R.id.modifypwd_pwd);
		submitButton = (TextView) findViewById(R.id.modifypwd_comit);
		tipView = (TextView) findViewById(R.id.modifypwd_tip);
		tipView.setText("绑定手机");

		getCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == getCodeButton) {
			requestVerifyCode(phoneEditText.getEditableText().toString());
		} else if (v == submitButton) {
			bindPhone(phoneEditText.getEditableText().toString(), pwdEditText.getEditableText().toString(), codeEditText.getEditableText().toString());
		}
	}

	private void requestVerifyCode(final String phone) {
		if (TextUtils.isEmpty(phone)) {
			showMessage("请输入手机号");
			return;
		}
		if (phone.length() != 11) {
			showMessage("请输入正确手机号");
			return;
		}
		// Disabled before sending so repeated taps can't queue more code requests; onNetFinished
		// enables it again on an error reply or one that isn't valid JSON.
		getCodeButton.setEnabled(false);
		sendRequest(1200, 1, presenter.new RequestTask() {

			@Override
			public HttpResult prepareResponse(HttpResult httpResult) {
				return HttpUtils.sendRequest(JokeApi.requestCodeUrl(), JokeApi.requestCodeParams(phone, codeType));
			}

		});
	}

	private void bindPhone(final String phone, final String pwd, final String code) {
		if (TextUtils.isEmpty(phone)) {
			showMessage("请输入手机号");
			return;
		}
		if (phone.length() != 11) {
			showMessage("请输入正确手机号");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			showMessage("验证码为空");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			showMessage("密码为空");
			return;
		}
		// Accepted passwords are 6 to 15 characters long.
		if (pwd.length() < 6) {
			showMessage("密码太短");
			return;
		}
		if (pwd.length() > 15) {
			showMessage("密码太长");
			return;
		}
		sendRequest(1200, 2, presenter.new RequestTask() {

			@Override
			public HttpResult prepareResponse(HttpResult httpResult) {
				return submit(phone, pwd, code);
			}

		});
	}

	/**
	 * Overridable so a subclass can send the same three fields to another endpoint.
	 */
	protected HttpResult submit(String phone, String pwd, String code) {
		return HttpUtils.sendRequest(JokeApi.bindingUrl(), JokeApi.registerParams(phone, pwd, code));
	}

	/**
	 * Called only for a submission reply without a non-empty Error field.
	 */
	protected void onSubmitted(JSONObject jb, HttpResult result) throws JSONException {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		// The base method only logs and toasts a null or non-200 result; the switch below still
		// runs after it.
		super.onNetFinished(requestId, requestCode, result);
		Logger.logInfo(TAG, "result.HtmlContents=" + result.htmlContents);
		switch (requestCode) {
		case 1:

			try {
				JSONObject jb = new JSONObject(result.htmlContents);
				// 请求出错
				if (jb.has("Error") && !TextUtils.isEmpty(jb.getString("Error"))) {
					showMessage(jb.getString("Error"));
					getCodeButton.setEnabled(true);
				} else {
					showMessage("验证码已下发");
					// Starts the countdown at once; the handler then reposts itself each second.
					countdownHandler.sendEmptyMessage(0);
					getCodeButton.setEnabled(false);
				}
			} catch (JSONException e) {
				getCodeButton.setEnabled(true);
			}
			break;
		case 2:
			try {
				JSONObject jb = new JSONObject(result.htmlContents);
				if (jb.has("Error") && !TextUtils.isEmpty(jb.getString("Error"))) {
					showMessage(jb.getString("Error"));
				} else {
					onSubmitted(jb, result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so the handler no longer touches the button after destroy.
		countdownHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Started for a result so the caller learns of a successful binding through RESULT_OK.
	 */
	public static void start(Activity context, int requestCode) {
		Intent intent = new Intent(context, BindingPhoneNumberActivity.class);
		context.startActivityForResult(intent, requestCode);
	}
}
