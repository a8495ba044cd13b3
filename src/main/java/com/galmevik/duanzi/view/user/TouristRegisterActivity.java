/*
 * Turns a tourist account into a registered one using the BindingPhoneNumberActivity form. submit
 * registers without an invite code and carries the phone and password in the result's location and
 * contentType. onSubmitted saves the account and then asks for the user's info with request code 3
 * instead of finishing. onNetFinished handles that reply by showing any Error, or by updating
 * CurrentUser, setting RESULT_OK and finishing.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.model.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 游客注册界面，游客账号注册为正式账号
 */
public class TouristRegisterActivity extends BindingPhoneNumberActivity {

	{
		title = "注册账号";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tipView.setText("游客注册");
	}

	@Override
	protected HttpResult submit(String phone, String pwd, String code) {
		HttpResult result = HttpUtils.sendRequest(JokeApi.registerUrl(), JokeApi.registerParams(phone, pwd, code));
		result.location = phone;
		result.contentType = pwd;
		return result;
	}

	@Override
	protected void onSubmitted(JSONObject jb, HttpResult result) throws JSONException {
		// 游客的UserId注册后保留，返回新的UserId时以新的为准
		if (jb.has("UserId") && !TextUtils.isEmpty(jb.getString("UserId"))) {
			CurrentUser.login(jb.getString("UserId"));
		}
		// The account is saved even when no new UserId was returned.
		PrefsConfig.saveAccount(result.location, result.contentType);
		// The base onSubmitted is not called, so the screen closes only after the info reply in
		// onNetFinished.
		requestUserInfo();
	}

	private void requestUserInfo() {
		sendRequest(1200, 3, presenter.new RequestTask() {
			@Override
			public HttpResult prepareResponse(HttpResult httpResult) {
				return HttpUtils.sendRequest(JokeApi.myInfoUrl(), JokeApi.myInfoParams());
			}
		});
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpResult result) {
		super.onNetFinished(requestId, requestCode, result);
		if (requestCode == 3) {
			try {
				JSONObject jb = new JSONObject(result.htmlContents);
				// On an error the screen stays open and the result is not set.
				if (jb.has("Error") && !TextUtils.isEmpty(jb.getString("Error"))) {
					showMessage(jb.getString("Error"));
					return;
				}
				showMessage("注册成功");
				CurrentUser.getInstance().updateFromJson(jb);
				setResult(Activity.RESULT_OK);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void start(Activity context) {
		Intent intent = new Intent(context, TouristRegisterActivity.class);
		context.startActivity(intent);
	}
}
