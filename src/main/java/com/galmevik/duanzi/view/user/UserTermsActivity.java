/*
 * Shows the user terms: it sets the title bar and loads the bundled service.html asset into a
 * WebView.
 */
package com.galmevik.duanzi.view.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.view.base.BaseActivity;

/**
 * 用户协议
 */
public class UserTermsActivity extends BaseActivity{

	private String title = "用户协议";
	
	public static void start(Activity context) {
		context.startActivity(new Intent(context, UserTermsActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userterms_layout);
		initTitleBar(title);
		
		WebView webview = (WebView)findViewById(R.id.userterms_webview);
		webview.loadUrl("file:///android_asset/service.html");
	}

}
