/*
 * Registration screen built on BindingPhoneNumberActivity that adds a visible invite-code field,
 * prefilled from an asset config. submit also sends the trimmed invite code and stores the phone
 * and password in the result's location and contentType fields so that onSubmitted can save them.
 * onSubmitted saves the account only after a UserId comes back.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.PrefsConfig;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description 注册界面
 */
public class RegisterActivity extends BindingPhoneNumberActivity {

	private EditText inviteCodeEditText;// 邀请码

	{
		title = "注册";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tipView.setText("注册");
		inviteCodeEditText = (EditText) findViewById(R.id.register_invitecode);
		inviteCodeEditText.setVisibility(View.VISIBLE);
		inviteCodeEditText.setText(AppUtils.readAssetConfig(this));
	}

	@Override
	protected HttpResult submit(String phone, String pwd, String code) {
		HttpResult result = HttpUtils.sendRequest(JokeApi.registerUrl(),
				JokeApi.registerWithInviteCodeParams(phone, pwd, code, inviteCodeEditText.getEditableText().toString().trim()));
		// These fields carry the credentials to onSubmitted; whatever values the response had
		// there are overwritten.
		result.location = phone;
		result.contentType = pwd;
		return result;
	}

	@Override
	protected void onSubmitted(JSONObject jb, HttpResult result) throws JSONException {
		// getString throws when the UserId key is missing, so that case leaves through the
		// JSONException instead of the message below.
		if (TextUtils.isEmpty(jb.getString("UserId"))) {
			showMessage("注册出错，请重试");
			return;
		}
		CurrentUser.login(jb.getString("UserId"));
		PrefsConfig.saveAccount(result.location, result.contentType);
		showMessage("注册成功");
		super.onSubmitted(jb, result);
	}

	public static void start(Activity context, int requestCode) {
		Intent intent = new Intent(context, RegisterActivity.class);
		context.startActivityForResult(intent, requestCode);
	}
}
