/*
 * Handles WeChat login, account binding, and sharing to a chat or to Moments, returning the
 * outcome to a caller waiting on onActivityResult. launch starts this activity with a bundle from
 * one of the create*Bundle factories. onCreate reads action_code and sends a SendAuth or
 * SendMessageToWX request through SocialSdk.wxApi. WeChat's reply arrives as a new intent;
 * onNewIntent passes it to handleIntent, which calls onResp. onResp finishes with RESULT_CANCELED
 * on any error code. On success, a share returns RESULT_OK with the caller's callback bundle. A
 * login or auth instead starts a worker that trades the auth code for a token and profile, then
 * logs in or binds the account on the app server.
 */
package com.galmevik.duanzi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.R;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.helper.SocialSdk;
import com.galmevik.duanzi.model.Joke;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.AppUtils;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.util.ToastUtils;
import com.galmevik.duanzi.view.base.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	/**
	 * Action code from the launching intent; onResp resets it to 0 on every failure code.
	 */
	private int mAction = 0;
    /**
     * Set once onResp runs, so onResume stops closing the activity while a worker task is still in
     * flight.
     */
    private boolean responseReceived = false;
    /**
     * Counts onResume calls: the first follows onCreate, the second the return from WeChat.
     */
    private int resumeCount = 0;
	private static String logTag = WXEntryActivity.class.getSimpleName();
	private Bundle callbackBundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wx_layout);
        setFinishOnTouchOutside(false);

        mAction = getIntent().getIntExtra("action_code", 0);
        callbackBundle = getIntent().getBundleExtra("callback");
        Logger.logInfo(logTag, "mAction="+mAction);
        // 60100 and 60400 send the same auth request, and onResp tells them apart. Code 0 or any
        // unknown code sends nothing.
        if (mAction == 0) {
            setResult(RESULT_CANCELED);
        }else if (mAction == 60100) {
			loginWeChat();
		}else if (mAction == 60400) {
			loginWeChat();
		}else if (mAction == 60200) {
			// Reads url, title and desc from the extras, the keys the share bundle factories below
			// write.
			shareToWeChat(getIntent().getExtras());
		}else if (mAction == 60300) {
		    shareToWeChatMoments(getIntent().getExtras());
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logInfo(logTag, "onNewIntent()----------");
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest delivery.
		setIntent(intent);
		// Parses WeChat's reply and calls onReq or onResp on this handler. onCreate never calls
		// handleIntent, so replies are processed only when they arrive here.
		SocialSdk.wxApi.handleIntent(intent, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logInfo(logTag, "onResume()");
		resumeCount++;
		// Example: resume 1 after onCreate is ignored. Resume 2 after returning from WeChat closes
		// the activity unless onResp has already run.
		if(resumeCount%2 ==0 && !responseReceived){
			this.finish();
		}
	}

	private void loginWeChat() {
		Logger.logInfo(logTag, "login()----------");
		SendAuth.Req req = new SendAuth.Req();
		// The worker tasks later read the profile from the userinfo endpoint with the token this
		// authorization yields.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo_test";
		SocialSdk.wxApi.sendReq(req);
	}


	public void shareToWeChat(Bundle extras) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = extras.getString("url");
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = extras.getString("title");
		msg.description = extras.getString("desc");
		// The thumbnail is the launcher icon scaled to 99 by 99 and PNG-encoded; true recycles the
		// scaled bitmap once it is encoded.
		msg.thumbData = BitmapPngEncoder.toPngBytes(scaleBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher)), true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Transaction id is the prefix webpage followed by the current time in milliseconds.
		req.transaction = createTransactionId("webpage");
		req.message = msg;
		// Sends to a chat. shareToWeChatMoments differs only in the timeline scene and in logging
		// the boolean sendReq returns.
		req.scene =  SendMessageToWX.Req.WXSceneSession ;
		SocialSdk.wxApi.sendReq(req);
	}


    public void shareToWeChatMoments(Bundle extras) {
	    final WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = extras.getString("url");
	    WXMediaMessage msg = new WXMediaMessage(webpage);
	    msg.title = extras.getString("title");
	    msg.description = extras.getString("desc");
	    msg.thumbData = BitmapPngEncoder.toPngBytes(scaleBitmap(BitmapFactory.decodeResource(getResources(),
	            R.drawable.ic_launcher)), true);
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.transaction = createTransactionId("webpage");
	    req.message = msg;
	    req.scene = SendMessageToWX.Req.WXSceneTimeline;
	    // The boolean only reflects whether the request was handed to WeChat; the share outcome
	    // arrives later in onResp.
	    boolean result = SocialSdk.wxApi.sendReq(req);
	    Logger.logInfo("share_quan", "" + result);
	}

	@Override
	public void onReq(BaseReq req) {
		Logger.logInfo(logTag, "onReq()-------");

	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.logInfo(logTag, "onResp()-------");
		Logger.logInfo("onResp", "resp.errCode=" + resp.errCode);
		Logger.logInfo("onResp", "resp.errStr=" + resp.errStr);
		Logger.logInfo("onResp", "resp.openId=" + resp.openId);
		Logger.logInfo("onResp", "resp.transaction=" + resp.transaction);

            // Set before the switch, so any reply, success or failure, stops onResume from closing
            // the activity.
            responseReceived = true;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // Every cancel or failure code clears mAction and returns RESULT_CANCELED;
                    // only ERR_OK differs.
                    mAction = 0;
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    mAction = 0;
                    setResult(RESULT_CANCELED);
                    this.finish();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    if (mAction == 60100) {
                        // The cast holds because only actions 60100 and 60400 sent a SendAuth.Req.
                        // The activity stays open here; the worker finishes it.
                        String code = ((SendAuth.Resp) resp).code;
                        new Thread(new WXUserLoginTask(code)).start();
                    }else if (mAction == 60400) {
                        String code = ((SendAuth.Resp) resp).code;
                        new Thread(new WXUserSyncTask(code)).start();
                    }else if(mAction==60200){
                        showMessage("分享成功");
                        Intent data = new Intent();
                        // Non-null when started through launch, which replaces a null callback
                        // with an empty Bundle.
                        data.putExtras(callbackBundle);
                        setResult(RESULT_OK,data);
                        //统计
                        ReportService.reportShareComplete(this);
                        this.finish();

                    }else if(mAction==60300){
                        showMessage("分享成功");
                        Intent data = new Intent();
                        data.putExtras(callbackBundle);
                        setResult(RESULT_OK,data);
                        //统计
                        ReportService.reportShareComplete(this);
                        this.finish();
                    }else{
                        // ERR_OK with mAction 0 or an unrecognised code still returns RESULT_OK,
                        // with no data.
                        setResult(Activity.RESULT_OK);
                        this.finish();
                    }
                    break;

                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    mAction = 0;
                    setResult(RESULT_CANCELED);
                    this.finish();
                    break;
                case BaseResp .ErrCode.ERR_COMM:
                    mAction = 0;
                    setResult(RESULT_CANCELED);
                    this.finish();
                    break;
                default:
                    mAction = 0;
                    setResult(RESULT_CANCELED);
                    this.finish();
                    break;

            }
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo(WXEntryActivity.logTag, "onActivityResult(),arg0=" + requestCode + ",arg1=" + resultCode);

	}


    /**
     * Stretches any bitmap to exactly 99 by 99, ignoring aspect ratio. A 192x192 icon gets factor
     * 99/192 ≈ 0.516 on both axes; a 200x100 image gets 0.495 and 0.99. Filtering is on, and the
     * input is not recycled here.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 99;
        int newHeight = 99;

        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

	private static String createTransactionId(String type) {
		// With type webpage and millis 123456 this gives webpage123456; a null type gives just
		// 123456.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}



	/**
	 * @param activity
	 * @param requestCode {@link android.app.Activity#startActivityForResult(Intent, int)}
	 * @param params {@link #createLoginBundle()} or {@link #createShareBundle(String, String, String)}
	 * @param callback 分享成功后的回调
	 */
	public static void launch(Activity activity, int requestCode, Bundle params, Bundle callback){
        // Without WeChat installed, only a toast appears and the caller gets no onActivityResult.
        if (!AppUtils.isPackageInstalled(activity, "com.tencent.mm")) {
			ToastUtils.showToast(activity, "未安装微信");
            return;
        }
        if(callback==null){
        	// Ensures onResp always has a non-null bundle to copy into a share result.
        	callback = new Bundle();
        }
        Intent intent = new Intent(activity,WXEntryActivity.class);
        intent.putExtras(params);
        intent.putExtra("callback", callback);
        activity.startActivityForResult(intent, requestCode);
    }
	/**
	 * @param activity
	 * @param requestCode
	 * @param params {@link #createLoginBundle()} or {@link #createShareBundle(String, String, String)}
     */
	public static void launch(Activity activity, int requestCode, Bundle params){
        launch(activity, requestCode, params, null);
    }

	/**
	 * 60100 leads onResp to start WXUserLoginTask with the returned auth code.
	 */
	public static Bundle createLoginBundle(){
        Bundle params = new Bundle();
        params.putInt("action_code", 60100);
        return params;
    }
	/**
	 * Same auth request as login, but onResp hands the code to WXUserSyncTask, which binds instead
	 * of logging in.
	 */
	public static Bundle createAuthBundle(){
        Bundle params = new Bundle();
        params.putInt("action_code", 60400);
        return params;
    }
    /**
     * Keys title, desc and url match what shareToWeChat reads; 60200 selects a chat share.
     */
    public static Bundle createShareBundle(Joke joke){
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 60200);
        shareParams.putString("title", joke.getCategory());
        shareParams.putString("desc", joke.getShortText());
        shareParams.putString("url", joke.getShareUrl());
        return shareParams;
    }
    /**
     * Same fields as the chat share under 60300, which routes onCreate to shareToWeChatMoments.
     */
    public static Bundle createMomentsShareBundle(Joke joke){
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 60300);
        shareParams.putString("title", joke.getCategory());
        shareParams.putString("desc", joke.getShortText());
        shareParams.putString("url", joke.getShareUrl());
        return shareParams;
    }
    public static Bundle createShareBundle(String title,String shortText,String url){
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 60200);
        shareParams.putString("title", title);
        shareParams.putString("desc", shortText);
        shareParams.putString("url", url);
        return shareParams;
    }
    public static Bundle createMomentsShareBundle(String title,String shortText,String url){
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 60300);
        shareParams.putString("title", title);
        shareParams.putString("desc", shortText);
        shareParams.putString("url", url);
        return shareParams;
    }
	/**
	 * 获取用登录所需信息
	 *
	 */
	class WXUserLoginTask implements Runnable {
		/**
		 * One-time authorization code taken from the SendAuth.Resp in onResp.
		 */
		String code;

		public WXUserLoginTask(String code) {
			this.code = code;
		}

		@Override
		public void run() {
			// OAuth2 code exchange: the app id, app secret and auth code go in the query string,
			// and the reply should carry access_token and openid.
			String param = "?appid=" + SocialSdk.wxAppId
					+ "&secret=" + SocialSdk.wxAppSecret + "&code=" + code
					+ "&grant_type=authorization_code";
            // oauth2/access_token

			HttpUtils.HttpResult result = HttpUtils
					.sendGetRequest("https://api.weixin.qq.com/sns/oauth2/access_token"
							+ param);
			try {
				Logger.logInfo(logTag, "result_getaccess_token.code=" + result.statusCode);
				// Get access,openid
				JSONObject json = new JSONObject(result.htmlContents);
				// A reply without access_token or openid, such as an error object, throws here,
				// and the catch finishes the activity.
				String access_token = json.getString("access_token");
				String openid = json.getString("openid");
				String params = "?access_token=" + access_token + "&openid=" + openid;
                // userinfo
				result = HttpUtils.sendGetRequest("https://api.weixin.qq.com/sns/userinfo" + params);

                Logger.logInfo(logTag, "result_userinfo.code=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
				json = new JSONObject(result.htmlContents);
				String userHead = json.getString("headimgurl");
				String userName = json.getString("nickname");

				int sex = json.getInt("sex");
				// Only 2 is kept; every other value, 0 included, becomes 1. Example: sex 0 gives
				// 1, sex 2 stays 2.
				sex = sex == 2 ? 2 : 1;

				String url = JokeApi.thirdPartyLoginUrl();
				String loginParams = JokeApi.thirdLoginFullParams(
						openid,
						userName,
						userHead,
						sex,AppUtils.readAssetConfig(JokeApplication.getAppContext()), 1);
				result = HttpUtils.sendRequest(url,
                        loginParams);
				json = new JSONObject(result.htmlContents);
				// Success needs a non-empty UserId, stored by CurrentUser.login before RESULT_OK.
				// Otherwise the Error text is shown, and the finish below closes with the default
				// RESULT_CANCELED.
				if (json.has("UserId") && !TextUtils.isEmpty(json.getString("UserId"))) {
					CurrentUser.login(json.getString("UserId"));
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// 登录失败
					showMessage(json.getString("Error"));
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	}

    /**
     * 授权后同步用户信息
     *
     */
    class WXUserSyncTask implements Runnable {
        /**
         * One-time authorization code from onResp; exchanged exactly as in WXUserLoginTask.
         */
        String code;

        public WXUserSyncTask(String code) {
            this.code = code;
        }

        @Override
        public void run() {
            String param = "?appid=" + SocialSdk.wxAppId
                    + "&secret=" + SocialSdk.wxAppSecret + "&code=" + code
                    + "&grant_type=authorization_code";
            // oauth2/access_token

            HttpUtils.HttpResult result = HttpUtils
                    .sendGetRequest("https://api.weixin.qq.com/sns/oauth2/access_token"
                            + param);
            try {
                Logger.logInfo(logTag, "result_getaccess_token.code=" + result.statusCode);
                // Get access,openid
                JSONObject json = new JSONObject(result.htmlContents);
                String access_token = json.getString("access_token");
                String openid = json.getString("openid");
                String params = "?access_token=" + access_token + "&openid=" + openid;
                // userinfo
                result = HttpUtils.sendGetRequest("https://api.weixin.qq.com/sns/userinfo" + params);

                Logger.logInfo(logTag, "result_userinfo.code=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
                json = new JSONObject(result.htmlContents);
                String userHead = json.getString("headimgurl");
                String userName = json.getString("nickname");

                int sex = json.getInt("sex");
                // Same gender mapping as login: 2 stays 2, anything else becomes 1.
                sex = sex == 2 ? 2 : 1;

                // Unlike login, the profile goes to the binding endpoint, and CurrentUser is not
                // changed.
                String url = JokeApi.bindingUrl();
                String bindParams = JokeApi.bindWeChatParams(
                        openid,
                        userName,
                        userHead,
                        sex);
                result = HttpUtils.sendRequest(url,
                        bindParams);
                json = new JSONObject(result.htmlContents);
                // An absent or empty Error counts as a successful binding and returns RESULT_OK.
                if (json.has("Error") && !TextUtils.isEmpty(json.getString("Error")) ) {
                    showMessage(json.getString("Error"));
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }


}
