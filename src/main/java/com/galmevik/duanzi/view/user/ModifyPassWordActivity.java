/*
 * Reuses the phone-verification form of BindingPhoneNumberActivity to set a new password. The
 * instance initializer sets the title and codeType 2 during construction, before the base onCreate
 * reads them. submit sends the phone, new password and code to the reset endpoint, and onSubmitted
 * shows a success message before passing on to the base handling.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 修改密码界面，通过手机验证码重置密码
 */
public class ModifyPassWordActivity extends BindingPhoneNumberActivity {

	{
		title = "修改密码";
		codeType = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tipView.setText("通过手机验证码设置新密码");
	}

	@Override
	protected HttpResult submit(String phone, String pwd, String code) {
		return HttpUtils.sendRequest(JokeApi.resetPasswdUrl(), JokeApi.resetPasswdParams(phone, pwd, code));
	}

	@Override
	protected void onSubmitted(JSONObject jb, HttpResult result) throws JSONException {
		showMessage("修改成功");
		super.onSubmitted(jb, result);
	}

	public static void start(Activity context) {
		Intent intent = new Intent(context, ModifyPassWordActivity.class);
		context.startActivity(intent);
	}
}
