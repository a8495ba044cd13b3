/*
 * Hosts the app's three bottom tabs (home, task, my) as fragments that are added once and then
 * shown or hidden, plus an extra online-reward button that appears only on the home tab.
 * Permission grant drives start-up: it sets up the image loader and push alias, and when the long
 * interval has passed it opens the loading screen and sends the installed-app list. Returning from
 * that screen (code 3000) fires the update check and the push-notice request. Those requests and
 * the online-reward claim all use request id 1300 and are told apart by request code in
 * handleSubResult. Other network and activity results are forwarded to the fragment whose tag
 * matches. TaskManager notifications and two local broadcast actions update the reward button and
 * show toasts.
 */
package com.galmevik.duanzi.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.callback.PermissionCallback;
import com.galmevik.duanzi.helper.DownloadHelper;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.helper.ReadTimeTracker;
import com.galmevik.duanzi.helper.SocialSdk;
import com.galmevik.duanzi.helper.TaskManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galmevik.duanzi.model.PushNotice;
import com.galmevik.duanzi.model.UpdateInfo;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.DeviceInfo;
import com.galmevik.duanzi.util.FileUtil;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.util.PermissionRequester;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.galmevik.duanzi.view.base.BaseFragment;
import com.galmevik.duanzi.widget.BaseDialog;
import com.galmevik.duanzi.widget.RewardToast;
import com.bumptech.glide.Glide;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, PermissionCallback, Observer {
	private static final String TAG = MainActivity.class.getSimpleName();

	private PermissionRequester permissionRequester;
	private BaseDialog exitDialog;

	private HomeFragment homeFragment;
	private TaskFragment taskFragment;
	private MyFragment myFragment;

	private View indexLayout;
	private TextView indexText;
	private ImageView indexImage;
	private View taskLayout;
	private TextView taskText;
	private ImageView taskImage;
	private View myLayout;
	private TextView myText;
	private ImageView myImage;
	private View onlineTaskLayout;
	private TextView onlineTaskText;
	private ImageView onlineTaskImage;

	/**
	 * -1 means no tab is selected yet, so the first selectTab(0) passes its currentTab != 0 check
	 * and actually shows the home fragment.
	 */
	private int currentTab = -1;

	/**
	 * Last parsed upgrade response; the update dialog's button listeners read it after the dialog
	 * is shown.
	 */
	private UpdateInfo updateInfo;

	private ToastReceiver toastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With the bundle emptied, the base class gets no saved state, so the tab fragments are
		// built by selectTab rather than restored alongside them.
		if (savedInstanceState != null) {
			savedInstanceState.clear();
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		indexLayout = findViewById(R.id.main_index_layout);
		indexText = (TextView) findViewById(R.id.main_index_tx);
		indexImage = (ImageView) findViewById(R.id.main_index_img);
		taskLayout = findViewById(R.id.main_task_layout);
		taskText = (TextView) findViewById(R.id.main_task_tx);
		taskImage = (ImageView) findViewById(R.id.main_task_img);
		myLayout = findViewById(R.id.main_my_layout);
		myText = (TextView) findViewById(R.id.main_my_tx);
		myImage = (ImageView) findViewById(R.id.main_my_img);

		onlineTaskLayout = findViewById(R.id.main_onlinetask_layout);
		onlineTaskText = (TextView) findViewById(R.id.main_onlinetask);
		onlineTaskImage = (ImageView) findViewById(R.id.main_onlinetask_img);

		// Must run before any click can arrive, since it creates and adds the three fragments that
		// onClick and onNetFinished rely on.
		selectTab(0);

		indexLayout.setOnClickListener(this);
		taskLayout.setOnClickListener(this);
		myLayout.setOnClickListener(this);
		onlineTaskLayout.setOnClickListener(this);

		CurrentUser.loadUserId();

		// The two action strings must match, character for character, those used by
		// sendToastMessage, sendToastReward and ToastReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Acton_Toast_Message");
		intentFilter.addAction("Action_Toast_Reward");
		toastReceiver = new ToastReceiver();
		registerReceiver(toastReceiver, intentFilter);

		SocialSdk.initShareSdk(this);

		// Registers for reward-timer changes; onDestroy removes it, so the singleton does not keep
		// this activity alive.
		TaskManager.getInstance().addObserver(this);
		ReadTimeTracker.getInstance().flushDayOnlineTime();

		// Created last; onResume calls requestPermissions on it, and on success it calls back into
		// onPermissionsGranted.
		permissionRequester = new PermissionRequester(this, this);
	}

	@Override
	public void update(Observable observable, Object o) {
		// Observable notifications may come from a non-UI thread, so the view update is posted to
		// the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshOnlineTask();
			}
		});
	}

	private void refreshOnlineTask() {
		// The button shows only while a current reward exists and the home tab (0) is selected;
		// otherwise it is hidden.
		if (TaskManager.getInstance().getCurrentReward() != null && currentTab == 0) {
			onlineTaskLayout.setVisibility(View.VISIBLE);
			// Seconds remaining, e.g. openTime 600 and currentOpenTime 540 give 60, which shows
			// the clock icon and the formatted time; at 600 and 600 the result is 0, which shows
			// the coin icon and the coin count.
			int secondLeft = TaskManager.getInstance().getCurrentReward().openTime - TaskManager.getInstance().getCurrentReward().currentOpenTime;
			if (secondLeft <= 0) {
				onlineTaskImage.setImageResource(R.drawable.icon_coin);
				onlineTaskText.setText("领" + TaskManager.getInstance().getCurrentReward().coins);
			} else {
				onlineTaskImage.setImageResource(R.drawable.icon_time);
				onlineTaskText.setText(AppUtils.formatTime(secondLeft));
			}
		} else {
			onlineTaskLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on its own thread because it makes a blocking HTTP call; the response is only logged
	 * and is not otherwise used.
	 */
	private Runnable syncTask = new Runnable() {
		@Override
		public void run() {
			JSONArray installedUserApps = AppUtils.getInstalledUserApps(MainActivity.this);

			String requestUrl = JokeApi.deviceRegisterUrl();
			String params = JokeApi.checkUpgradeParams(installedUserApps);
			HttpUtils.HttpResult result = HttpUtils.sendRequest(requestUrl, params);

			Logger.logInfo(TAG, "params=" + params);
			Logger.logInfo(TAG, "result.StatusCode=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
		}
	};
	/**
	 * The three permissions requested on each onResume through permissionRequester.
	 */
	@Override
	public String[] getPermissions() {
		return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION };
	}

	/**
	 * Runs as the PermissionRequester callback: the image loader uses a 2 MB memory cache and a 50
	 * MB, 100-file disk cache; the loading screen opens, and the installed apps are registered,
	 * only once the long interval has elapsed.
	 */
	@Override
	public void onPermissionsGranted() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
				.diskCache(new UnlimitedDiskCache(new File(FileUtil.getCacheDirPath(this)))).diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100).build();
		ImageLoader.getInstance().init(config);

		// Binds the push alias to the device id, so pushes can be addressed to this device.
		MiPushClient.setAlias(this, DeviceInfo.getDeviceId(this), null);

		// Both the loading screen and the sync run only when the limiter reports that its long
		// interval has passed; otherwise start-up skips them.
		if (RateLimiter.getInstance().isLongIntervalElapsed()) {
			LoadingActivity.start(this, 3000);
			new Thread(syncTask).start();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		permissionRequester.requestPermissions();

		// An interstitial ad is attempted on resume only when the short interval has elapsed.
		if (RateLimiter.getInstance().isShortIntervalElapsed()) {
			showInterstitialAd();
		}
	}
    // 插屏广告
	InterstitialAD interstitialAd;

	/**
	 * Creates the ad object lazily on first use and reuses it on later resumes.
	 */
	private InterstitialAD getInterstitialAd() {
		if (interstitialAd != null) {
			return interstitialAd;
		}

		interstitialAd = new InterstitialAD(this, "YOUR_GDT_APP_ID",
				"YOUR_GDT_POS_ID");
		return interstitialAd;
	}
	private void showInterstitialAd() {

		InterstitialAD iad = getInterstitialAd();
		// A new listener is set on the shared ad object each time, so only the latest one handles
		// the next load.
		iad.setADListener(new AbstractInterstitialADListener() {
			@Override
			public void onNoAD(AdError error) {
				Log.i("AD_DEMO", String.format(
						"LoadInterstitialAd Fail, error code: %d, error msg: %s",
						error.getErrorCode(), error.getErrorMsg()));
			}

			@Override
			public void onADReceive() {
				iad.showAsPopupWindow();
				// The short-interval timestamp is recorded only when an ad is actually received,
				// so a failed load lets the next resume try again.
				RateLimiter.getInstance().recordShortTime();
			}
		});
		iad.loadAD();
		hideKeyboard();
	}

	/**
	 * 拦截返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and turned into a confirmation dialog, so the activity never closes
		// straight from the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		if (view == indexLayout) {
			selectTab(0);
		} else if (view == taskLayout) {
			selectTab(1);
		} else if (view == myLayout) {
			selectTab(2);
		} else if (view == onlineTaskLayout) {
			// The reward button is clickable only after refreshOnlineTask has shown it, and a
			// claim is sent only once the countdown has reached zero or below.
			if (TaskManager.getInstance().getCurrentReward().openTime - TaskManager.getInstance().getCurrentReward().currentOpenTime <= 0) {
				requestReward(TaskManager.getInstance().getCurrentReward().openTime, TaskManager.getInstance().getCurrentReward().coins);
			}
		}
	}

	private void requestReward(final int seconds, final int coins) {
		// The coin count has no other path to the result handler, so it travels in the result's
		// retryCount field, and case 300 credits it to the balance.
		sendRequest(1300, 300, presenter.new RequestTask() {
			@Override
			public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult preResult) {
				HttpUtils.HttpResult result = HttpUtils.sendRequest(JokeApi.gainOnlineRewardUrl(), JokeApi.openTimeParams(seconds));
				result.retryCount = coins;
				return result;
			}
		});
	}

	private void requestPushNotice() {
		// Sent with request code 200; a response containing PushMap becomes a push dialog.
		sendRequest(1300, 200, presenter.new RequestTask() {
			@Override
			public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult preResult) {
				return HttpUtils.sendRequest(JokeApi.pushTaskUrl(), JokeApi.pushTaskParams());
			}
		});
	}

	@Override
	public void onNetFinished(int requestId, int requestCode, HttpUtils.HttpResult result) {
		super.onNetFinished(requestId, requestCode, result);
		// Results for ids that belong to fragments are passed to the fragment found under that
		// tag, and nothing happens if no fragment with that tag exists.
		if (requestId == 600 || requestId == 650 || requestId == 611 || requestId == 612 || requestId == 613) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainHomeFragment");
			if (fragment != null) {
				((BaseFragment) fragment).onNetFinished(requestId, requestCode, result);
			}
		} else if (requestId == 660) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFindFragment");
			if (fragment != null) {
				((BaseFragment) fragment).onNetFinished(requestId, requestCode, result);
			}
		} else if (requestId == 670) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainMyFragment");
			if (fragment != null) {
				((BaseFragment) fragment).onNetFinished(requestId, requestCode, result);
			}
		} else if (requestId == 680) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainTaskFragment");
			if (fragment != null) {
				((BaseFragment) fragment).onNetFinished(requestId, requestCode, result);
			}
		} else if (requestId == 1300) {
			// All requests issued by this activity share id 1300; the request code (100 update check,
			// 200 push notice, 300 online reward) selects the handler.
			handleSubResult(requestCode, result);
		}
	}

	/**
	 * Each case parses the body as JSON; a non-empty "Error" field is shown as a message and stops
	 * that case before any state changes.
	 */
	private void handleSubResult(int requestCode, HttpUtils.HttpResult result) {
		Logger.logInfo(TAG, "subId=" + requestCode + ",result=" + result.htmlContents);
		// Malformed JSON or a missing field throws, and the exception is printed and dropped, so a
		// bad response has no effect on the UI.
		try {
			switch (requestCode) {
				case 100:
					JSONObject json = new JSONObject(result.htmlContents);
					if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
						showMessage(json.getString("Error"));
						break;
					}
					updateInfo = new UpdateInfo(json);
					showUpdateDialog();
					break;
				case 200:
					json = new JSONObject(result.htmlContents);
					if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
						showMessage(json.getString("Error"));
						break;
					}
					// With no PushMap key the response is ignored without a message.
					if (json.has("PushMap")) {
						json = json.getJSONObject("PushMap");
						showPushDialog(new PushNotice(json));
					}
					break;
				case 300:
					json = new JSONObject(result.htmlContents);
					if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error"))) {
						showMessage(json.getString("Error"));
						break;
					}
					// The balance is raised by the coins carried in retryCount, and only then is
					// the reward marked complete; that marking may make TaskManager notify and
					// refresh the button.
					CurrentUser.getInstance().addBalance(result.retryCount);
					TaskManager.getInstance().completeCurrentReward();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 600 || requestCode == 650 || requestCode == 611 || requestCode == 612 || requestCode == 613) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainHomeFragment");
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 3000) {
			// 3000 matches the value passed to LoadingActivity.start in onPermissionsGranted, so
			// these two requests follow the loading screen.
			requestUpdateCheck();
			requestPushNotice();
		} else if (requestCode == 4000) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainMyFragment");
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 显示底部对应的页面
	 */
	private void selectTab(int index) {
		// Fragments are created and added only on the first call; later calls just toggle
		// visibility inside one transaction.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// init or add fragment
		if (homeFragment == null) {
			homeFragment = HomeFragment.newInstance(null);
			transaction.add(R.id.main_fragment_container, homeFragment, "MainHomeFragment");
		}
		if (taskFragment == null) {
			taskFragment = TaskFragment.newInstance(null);
			transaction.add(R.id.main_fragment_container, taskFragment, "MainTaskFragment");
		}
		if (myFragment == null) {
			myFragment = MyFragment.newInstance(null);
			transaction.add(R.id.main_fragment_container, myFragment, "MainMyFragment");
		}

		// Reselecting the current tab changes no visibility, but the transaction is still
		// committed and the icons are still refreshed.
		if (index == 0 && currentTab != 0) { // 首页
			transaction.show(homeFragment).hide(taskFragment).hide(myFragment);
		} else if (index == 1 && currentTab != 1) { // 任务
			transaction.hide(homeFragment).show(taskFragment).hide(myFragment);
		} else if (index == 2 && currentTab != 2) { // 我的
			transaction.hide(homeFragment).hide(taskFragment).show(myFragment);
		}
		// Set before updateTabIcons, which reads it both for the icons and for whether the reward
		// button is shown.
		currentTab = index;
		transaction.commit();
		// 更新UI
		updateTabIcons();
	}

	/**
	 * 弹出退出对话框
	 */
	private void showExitDialog() {
		// The negative button closes every activity through the application; the positive one only
		// closes the dialog.
		exitDialog = new BaseDialog.Builder(this).setTitle("提示").setMessage("确定要离开应用吗？", Gravity.CENTER).setNegativeButton("我要离开", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitDialog.dismiss();
				JokeApplication.finishAllActivities();
			}
		}).setPositiveButton("再看会", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitDialog.dismiss();
			}
		}).create();
		exitDialog.show();
	}

	/**
	 * 更新界面图标
	 */
	private void updateTabIcons() {
		// Exactly one tab icon is set to pressed; a currentTab outside 0 to 2 leaves the icons as
		// they were.
		if (currentTab == 0) {
			indexImage.setImageResource(R.drawable.main_index_pressed);
			taskImage.setImageResource(R.drawable.main_newest_normal);
			myImage.setImageResource(R.drawable.main_my_normal);
		} else if (currentTab == 1) {
			indexImage.setImageResource(R.drawable.main_index_normal);
			taskImage.setImageResource(R.drawable.main_newest_pressed);
			myImage.setImageResource(R.drawable.main_my_normal);
		} else if (currentTab == 2) {
			indexImage.setImageResource(R.drawable.main_index_normal);
			taskImage.setImageResource(R.drawable.main_newest_normal);
			myImage.setImageResource(R.drawable.main_my_pressed);
		}
		// Called here so that leaving the home tab hides the reward button and returning to it
		// shows it again.
		refreshOnlineTask();
	}

	/**
	 * The receiver is registered only between onCreate and onDestroy of this activity, so a
	 * message sent at any other time is not shown.
	 */
	public static void sendToastMessage(Context context, String message) {
		Intent intent = new Intent("Acton_Toast_Message");
		intent.putExtra("Message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Coins is passed as a string and shown unchanged by the reward toast.
	 */
	public static void sendToastReward(Context context, String coins) {
		Intent intent = new Intent("Action_Toast_Reward");
		intent.putExtra("Coins", coins);
		context.sendBroadcast(intent);
	}

	/**
	 * Registered at run time in onCreate, so its handler runs on the main thread and can call
	 * showMessage directly.
	 */
	private class ToastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Acton_Toast_Message".equals(intent.getAction())) {
				showMessage(intent.getStringExtra("Message"));
			} else if ("Action_Toast_Reward".equals(intent.getAction())) {
				Logger.logInfo(TAG, "Action_Toast_Reward=" + intent.getStringExtra("Coins"));
				// Uses the application context rather than this activity.
				new RewardToast(JokeApplication.getAppContext(), intent.getStringExtra("Coins")).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver and addObserver calls in onCreate.
		unregisterReceiver(toastReceiver);
		TaskManager.getInstance().deleteObserver(this);
	}

	private void requestUpdateCheck() {
		// Sent with request code 100; a non-error response is parsed into updateInfo, and the
		// update dialog then opens.
		sendRequest(1300, 100, presenter.new RequestTask() {
			@Override
			public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult preResult) {
				return HttpUtils.sendRequest(JokeApi.upgradeUrl(), JokeApi.commonParams());
			}
		});
	}

	private void showUpdateDialog() {
		if (updateInfo == null) {
			return;
		}
		if (TextUtils.isEmpty(updateInfo.downloadUrl)) {
			return;
		}
		// A forced update adds a red warning to the text; because the dialog cannot be cancelled,
		// the user must either update or exit.
		if (updateInfo.force) {
			updateInfo.description = updateInfo.description + "<br/><font color='#ff0000'>如果不进行更新程序将无法正常运行</font>";
		}
		new BaseDialog.Builder(this).setTitle("更新提示").setCancelable(false).setCanceledOnTouchOutside(false).setMessage(updateInfo.description)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For a forced update, cancelling closes every activity instead of
						// returning to the app.
						if (updateInfo.force) {
							JokeApplication.finishAllActivities();
						}
						dialog.dismiss();
					}
				}).setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				DownloadHelper.downloadUpdate(updateInfo);
			}
		}).create().show();
	}

	private void showPushDialog(final PushNotice pushNotice) {
		// Nothing is shown without a click URL, since both the tap and the open button depend on
		// it.
		if (pushNotice == null) {
			return;
		}
		if (TextUtils.isEmpty(pushNotice.clickUrl)) {
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.dialog_pushad_layout, null);
		final TextView tips = (TextView) view.findViewById(R.id.dpush_tip);
		final TextView desc = (TextView) view.findViewById(R.id.dpush_desc);
		final ImageView img = (ImageView) view.findViewById(R.id.dpush_img);
		tips.setText("进入获得金币" + pushNotice.reward + ">>");
		desc.setText(pushNotice.description);
		if (TextUtils.isEmpty(pushNotice.image)) {
			img.setVisibility(View.GONE);
		} else {
			Glide.with(this).load(pushNotice.image).placeholder(R.color.bg_default_img).error(R.color.bg_default_img).into(img);
		}
		// Tapping the custom content opens the link and reports the push, just as the positive
		// button does, but it does not dismiss the dialog.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebViewActivity.start(MainActivity.this, pushNotice.clickUrl);
				ReportService.reportAdPush(MainActivity.this, pushNotice.pushId);
			}
		});
		new BaseDialog.Builder(this).setMessageVisibility(View.GONE).setTitle(pushNotice.title).setContentView(view)
				.setPositiveButton("打开", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebViewActivity.start(MainActivity.this, pushNotice.clickUrl);
						ReportService.reportAdPush(MainActivity.this, pushNotice.pushId);
					}
				}).setNegativeButton("关闭", null).create().show();
	}

	@Override
	public int getPermissionRequestCode() {
		// Passed to the permission flow to identify this activity's permission request.
		return 1000;
	}

}
