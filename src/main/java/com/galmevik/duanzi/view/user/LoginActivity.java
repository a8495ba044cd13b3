/*
 * Login screen: it checks the phone number and password, posts them, and on success records the
 * user id, saves the credentials for prefill, and fetches the user's profile before returning
 * RESULT_OK. Requests share id 100 and are told apart by request code: 100 for login, 200 for the
 * profile. Registration, QQ and WeChat logins run as separate screens started for a result, and
 * onActivityResult maps their request codes back and fetches the profile when they succeed.
 * Pressing back finishes all registered activities.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.wxapi.QQEntryActivity;
import com.galmevik.duanzi.wxapi.WXEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneEditText;// 手机号
	private EditText pwdEditText;// 密码
	private View loginButton;// 登陆按钮
	private View qqView;// qq登陆
	private View wxView;// 微信登陆
	private View registerView;// 注册
	private View forgetPwdView;// 忘记密码

	private String title = "登录";
	private static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_layout);
		initTitleBar(title);

		phoneEditText = (EditText) findViewById(R.id.login_phonenumber);
		pwdEditText = (EditText) findViewById(R.id.login_pwd);
		loginButton = findViewById(R.id.login_login);

		registerView = findViewById(R.id.login_register);
		qqView = findViewById(R.id.login_qq);
		wxView = findViewById(R.id.login_wx);
		forgetPwdView = findViewById(R.id.login_forgetpwd);

		// Prefills the fields from the account last saved after a successful login.
		phoneEditText.setText(PrefsConfig.getAccount());
		pwdEditText.setText(PrefsConfig.getPassword());

		loginButton.setOnClickListener(this);
		registerView.setOnClickListener(this);
		qqView.setOnClickListener(this);
		wxView.setOnClickListener(this);
		forgetPwdView.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			login(phoneEditText.getEditableText().toString(), pwdEditText.getEditableText().toString());
		} else if (v == registerView) {
			// Request codes 10000, 64100 and 60100 are the ones onActivityResult checks to tell
			// the three returning screens apart.
			RegisterActivity.start(LoginActivity.this, 10000);
		} else if (v == qqView) {
			QQEntryActivity.launch(LoginActivity.this, 64100, QQEntryActivity.createLoginBundle());
		} else if (v == wxView) {
			WXEntryActivity.launch(LoginActivity.this, 60100, WXEntryActivity.createLoginBundle());
		} else if (v == forgetPwdView) {
			ModifyPassWordActivity.start(LoginActivity.this);
		}
	}

	private void login(final String phone, final String pwd) {
		if (TextUtils.isEmpty(phone)) {
			showMessage("手机号为空");
			return;
		}
		// Only the length is checked, so any 11-character entry passes.
		if (phone.length() != 11) {
			showMessage("请输入正确手机号");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			showMessage("密码为空");
			return;
		}
		sendRequest(100, 100, presenter.new RequestTask() {
			@Override
			public HttpResult prepareResponse(HttpResult httpResult) {
				// The phone and password ride back on the result's location and contentType
				// fields, because onNetFinished receives only the result and needs them to save
				// the account.
				HttpResult result = HttpUtils.sendRequest(JokeApi.loginUrl(), JokeApi.loginParams(phone, pwd));
				result.location = phone;
				result.contentType = pwd;
				return result;
			}
		});
	}

	private void requestUserInfo() {
		sendRequest(100, 200, presenter.new RequestTask() {
			@Override
			public HttpResult prepareResponse(HttpResult httpResult) {
				return HttpUtils.sendRequest(JokeApi.myInfoUrl(), JokeApi.myInfoParams());
			}
		});
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		super.onNetFinished(requestId, requestCode, result);
		Logger.logInfo(TAG, "result.HtmlContents=" + result.htmlContents);
		switch (requestCode) {
		case 100:
			try {
				JSONObject jb = new JSONObject(result.htmlContents);
				// 请求出错
				if (jb.has("Error") && !TextUtils.isEmpty(jb.getString("Error"))) {
					showMessage(jb.getString("Error"));
					return;
				}

				// A reply with no Error but a missing or empty UserId counts as failure; optString
				// returns an empty string when the key is absent.
				if (TextUtils.isEmpty(jb.optString("UserId"))) {
					showMessage("登录出错，请重试");
					return;
				}
				CurrentUser.login(jb.getString("UserId"));
				PrefsConfig.saveAccount(result.location, result.contentType);
				// Login completes only when the profile reply, code 200, arrives and is loaded
				// into CurrentUser.
				requestUserInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 200:
			try {
				JSONObject jb = new JSONObject(result.htmlContents);
				// 请求出错
				if (jb.has("Error") && !TextUtils.isEmpty(jb.getString("Error"))) {
					showMessage(jb.getString("Error"));
					return;
				}
				showMessage("登陆成功");
				CurrentUser.getInstance().updateFromJson(jb);
				setResult(Activity.RESULT_OK);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A registration that returns RESULT_OK goes straight to the profile fetch.
		if (requestCode == 10000 && resultCode == RESULT_OK) {
			requestUserInfo();
		} else if (requestCode == 64100 && resultCode == RESULT_OK) {
			// For QQ and WeChat, RESULT_OK alone is not taken as success; the profile is fetched
			// only when CurrentUser reports a login.
			if (CurrentUser.isLoggedIn()) {
				requestUserInfo();
			} else {
				showMessage("登录失败请重试");
			}
		} else if (requestCode == 60100 && resultCode == RESULT_OK) {
			if (CurrentUser.isLoggedIn()) {
				requestUserInfo();
			} else {
				showMessage("登录失败请重试");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes every registered activity, not just this one, and super then handles the
		// key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 点击返回按钮，关闭所有界面
			JokeApplication.finishAllActivities();
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void start(Activity context) {
		Logger.logInfo(TAG, context.getClass().getSimpleName());
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Unlike start, lets the caller receive the RESULT_OK set after a successful profile load.
	 */
	public static void startForResult(Activity context, int requestCode) {
		Logger.logInfo(TAG, context.getClass().getSimpleName());
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivityForResult(intent, requestCode);
	}
}
