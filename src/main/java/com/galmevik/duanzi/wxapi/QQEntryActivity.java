/*
 * Runs QQ login, account binding, and sharing to QQ or Qzone for a caller that waits on
 * onActivityResult. The caller builds a Bundle with one of the create*Bundle factories and passes
 * it to launch. onCreate reads action_code and calls the Tencent SDK. The SDK's answer comes back
 * through onActivityResult, which hands it to Tencent.onActivityResultData; that calls onComplete,
 * onError or onCancel here. Login and binding then run a worker thread that fetches the QQ profile
 * and posts it to the app server. Shares return RESULT_OK with the caller's callback bundle when
 * the SDK reports ret 0. mAction, set once in onCreate, picks the path every callback takes.
 */
package com.galmevik.duanzi.wxapi;

import android.app.Activity;
import android.content.Intent;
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
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ 登录与分享的中转页面
 */
public class QQEntryActivity extends BaseActivity implements IUiListener {
    private static String logTag = "QQEntryActivity";
    /**
     * Action code copied from the launching intent; 0 when absent, in which case onCreate only
     * sets RESULT_CANCELED and starts no SDK call.
     */
    private int mAction = 0;
    /**
     * Bundle the caller passed to launch; after a successful share it is returned as the extras of
     * the result intent.
     */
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
        // Codes 64100 and 64400 both start the same SDK login; they diverge only in onComplete,
        // where 64100 logs into the app and 64400 binds the QQ account. Any other code starts
        // nothing.
        if (mAction == 0) {
            setResult(RESULT_CANCELED);
        }else if (mAction == 64100) {
            loginQQ();
        } else if (mAction == 64200) {
            // The whole intent extras become the SDK share parameters, so action_code and the
            // callback bundle travel along with title, summary and URLs.
            shareToQQ(getIntent().getExtras());
        } else if (mAction == 64300) {
            shareToQzone(getIntent().getExtras());
        } else if (mAction == 64400) {
            loginQQ();
        }
    }

    private void loginQQ() {
        // The SDK reports back through this activity's IUiListener methods, once onActivityResult
        // forwards its data.
        SocialSdk.tencent.login(this, "all", this);
    }

    private void shareToQQ(Bundle shareParams) {
        SocialSdk.tencent.shareToQQ(this, shareParams, this);
    }

    private void shareToQzone(Bundle shareParams) {
        Bundle params = new Bundle();
        params.putString("hulian_extra_scene", "发布");// 自定义字段
        params.putString("hulian_call_back", "取消");// 自定义字段
        // Qzone shares carry two extra fields nested under extMap inside the same parameter
        // bundle.
        shareParams.putBundle("extMap", params);

        SocialSdk.tencent.shareToQzone(this, shareParams, this);

    }

    @Override
    public void onCancel() {
        Logger.logInfo(logTag, "onCancel()");
        // No result is set, so the caller receives the default RESULT_CANCELED.
        this.finish();
    }

    @Override
    public void onComplete(final Object response) {
        Logger.logInfo(logTag, "onComplete()");
        // Login and binding are moved to a worker thread because both tasks make blocking network
        // requests before finishing.
        if (mAction == 64100) {
            new Thread(new QQUserLoginTask(response.toString())).start();
        } else if (mAction == 64400) {
            new Thread(new QQUserSyncTask(response.toString())).start();
        } else if (mAction == 64200) {
            try {
                JSONObject json = new JSONObject(response.toString());
                // Only ret 0 counts as success. A non-zero ret or a parse failure still reaches
                // finish below, but leaves the default RESULT_CANCELED.
                if(json.getInt("ret")==0){
                    showMessage("QQ分享成功");
                    Intent data = new Intent();
                    // When started through launch, callbackBundle is never null, because launch
                    // substitutes an empty Bundle for a null callback.
                    data.putExtras(callbackBundle);
                    setResult(RESULT_OK, data);
                    //统计
                    ReportService.reportShareComplete(this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.finish();
        } else if (mAction == 64300) {
            try {
                JSONObject json = new JSONObject(response.toString());
                if(json.getInt("ret")==0){
                    showMessage("空间分享成功");
                    Intent data = new Intent();
                    data.putExtras(callbackBundle);
                    setResult(RESULT_OK, data);
                    //统计
                    ReportService.reportShareComplete(this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.finish();
        }
    }

    @Override
    public void onError(UiError e) {
        // Logs the SDK error code, detail and message, then finishes without a result, so the
        // caller sees RESULT_CANCELED.
        Logger.logInfo(logTag, "onError()");
        Logger.logMessage(logTag, e.errorCode);
        Logger.logInfo(logTag, e.errorDetail);
        Logger.logInfo(logTag, e.errorMessage);
        this.finish();

    }

    /**
     * Counts onResume calls: the first follows onCreate, the second comes when the user returns
     * from the QQ app.
     */
    private int resumeCount=0;
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo(logTag, "onResume()");
        resumeCount++;
        // Example: resume 1 after launch is ignored. If resume 2 arrives before onActivityResult
        // has run, the activity closes instead of staying open with nothing to wait for. Once a
        // result has arrived, closing is left to the callbacks and worker tasks.
        if(resumeCount%2 ==0 && !resultReceived){
            this.finish();
        }
    }

    /**
     * Set by onActivityResult and never cleared, so later even-numbered resumes no longer close
     * the activity.
     */
    private boolean resultReceived = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(logTag, "onActivityResult()");
        // Set before forwarding, so the onResume that follows does not close the activity while a
        // callback or worker task is still running.
        resultReceived = true;
        super.onActivityResult(requestCode, resultCode, data);
        // Parses the SDK result and calls onComplete, onError or onCancel on this listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    /**
     * @param act
     * @param requestCode {@link Activity#startActivityForResult(Intent, int)}
     * @param params
     * @param callback    分享成功后的回调
     */
    public static void launch(Activity act, int requestCode, Bundle params, Bundle callback) {
        // When QQ is missing, only a toast appears and no activity starts, so the caller's
        // onActivityResult is never called.
        if (!AppUtils.isPackageInstalled(act, "com.tencent.mobileqq")) {
            ToastUtils.showToast(act, "未安装QQ");
            return;
        }
        if (callback == null) {
            // Guarantees a non-null callback extra, which onComplete copies into the result
            // intent.
            callback = new Bundle();
        }
        Intent intent = new Intent(act, QQEntryActivity.class);
        // params supplies action_code and, for shares, the SDK fields; callback sits beside them
        // under its own key.
        intent.putExtras(params);
        intent.putExtra("callback", callback);
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * @param act
     * @param requestCode
     * @param params      {@link #createLoginBundle()} or {@link #createShareBundle(String, String, String, String)}
     */
    public static void launch(Activity act, int requestCode, Bundle params) {
        launch(act, requestCode, params, null);
    }

    /**
     * 64100 makes onCreate start the SDK login and makes onComplete run QQUserLoginTask.
     */
    public static Bundle createLoginBundle() {
        Bundle params = new Bundle();
        params.putInt("action_code", 64100);
        return params;
    }

    /**
     * 64400 starts the same SDK login but ends in QQUserSyncTask, which binds the account instead
     * of logging in.
     */
    public static Bundle createAuthBundle() {
        Bundle params = new Bundle();
        params.putInt("action_code", 64400);
        return params;
    }

    /**
     * Fields come from the joke and are passed unchanged to the SDK's shareToQQ; 64200 routes
     * onCreate to shareToQQ.
     */
    public static Bundle createShareBundle(Joke joke) {
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 64200);
        shareParams.putInt("req_type",
                1);
        shareParams.putString("title",
                joke.getCategory());
        shareParams.putString("targetUrl",
                joke.getShareUrl());
        shareParams
                .putString("summary",
                        joke.getShortText());
        shareParams
                .putString("imageUrl",
                        joke.getCoverUrl());
        return shareParams;
    }
    /**
     * Unlike the QQ variant, imageUrl here holds a string list of the joke's cover URLs; 64300
     * routes onCreate to shareToQzone.
     */
    public static Bundle createQzoneShareBundle(Joke joke) {
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 64300);
        shareParams.putInt("req_type",
                1);
        shareParams.putString("title",
                joke.getCategory());
        shareParams.putString("summary",
                joke.getShortText());
        shareParams.putString("targetUrl", joke.getShareUrl());
        shareParams.putStringArrayList("imageUrl", joke.getCoverUrls());
        return shareParams;
    }
    public static Bundle createShareBundle(String title, String summary, String url, String imageUrl) {
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 64200);
        shareParams.putInt("req_type",
                1);
        shareParams.putString("title",
                title);
        shareParams.putString("targetUrl",
                url);
        shareParams
                .putString("summary",
                        summary);
        shareParams.putString("imageUrl", imageUrl);
        return shareParams;
    }

    /**
     * Same keys as the joke-based Qzone bundle, except that imageUrl is stored as a single string
     * rather than a list.
     */
    public static Bundle createQzoneShareBundle(String title, String summary, String url, String imageUrl) {
        Bundle shareParams = new Bundle();
        shareParams.putInt("action_code", 64300);
        shareParams.putInt("req_type",
                1);
        shareParams.putString("title",
                title);
        shareParams.putString("targetUrl",
                url);
        shareParams
                .putString("summary",
                        summary);
        shareParams.putString("imageUrl", imageUrl);
        return shareParams;
    }

    /**
     * Worker run after a 64100 login. It reads openid and access_token from the SDK response, then
     * fetches the QQ profile with a blocking SDK request. It then posts openid, nickname, avatar
     * URL and gender to the app's third-party login endpoint.
     */
    private class QQUserLoginTask implements Runnable {

        private String responseJson;

        public QQUserLoginTask(String responseJson) {
            this.responseJson = responseJson;
        }

        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject(responseJson);
                // getString throws when the key is missing, which sends control to the catch and
                // finishes the activity.
                String openid = json.getString("openid");
                Bundle params = new Bundle();
                params.putString("access_token", json.getString("access_token"));
                params.putString("oauth_consumer_key", "YOUR_QQ_APP_ID");
                params.putString("openid", openid);
                JSONObject userData = SocialSdk.tencent.request("https://graph.qq.com/user/get_user_info",
                        params, "GET");
                Logger.logInfo(logTag, userData.toString());
                String name = userData.getString("nickname");
                String head = userData.getString("figureurl_qq_2");
                // "男" maps to 1, "女" to 2, and any other value to 0.
                int sex = "男".equals(userData.getString("gender")) ? 1 : "女".equals(userData.getString("gender")) ? 2 : 0;
                String url = JokeApi.thirdPartyLoginUrl();
                String loginParams = JokeApi
                        .thirdLoginFullParams(openid,
                                name,
                                head,
                                sex,AppUtils.readAssetConfig(JokeApplication.getAppContext()), 2);
                HttpUtils.HttpResult result = HttpUtils.sendRequest(url,
                        loginParams);
                Logger.logInfo(logTag, "url="+url);
                Logger.logInfo(logTag, "params="+loginParams);
                Logger.logInfo(logTag, "StatusCode=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
                JSONObject user = new JSONObject(result.htmlContents);
                // Success needs a non-empty UserId, which CurrentUser.login stores before
                // RESULT_OK is set. Otherwise the server's Error text is shown; if Error is absent
                // too, getString throws into the catch.
                if (user.has("UserId") && !TextUtils.isEmpty(user.getString("UserId"))) {
                    CurrentUser.login(user.getString("UserId"));
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // 登录失败
                    showMessage(user.getString("Error"));
                }
                // Reached on both branches, so a failed login also closes the activity, with the
                // default RESULT_CANCELED.
                finish();
            } catch (Exception e) {
                // Any parse or request failure ends the activity without a result.
                e.printStackTrace();
                finish();
            }
        }
    }

    /**
     * Worker run after a 64400 login. It does the same profile fetch as QQUserLoginTask, but posts
     * openid, nickname, avatar and gender to the binding endpoint and leaves CurrentUser
     * untouched.
     */
    private class QQUserSyncTask implements Runnable {

        private String responseJson;

        public QQUserSyncTask(String responseJson) {
            this.responseJson = responseJson;
        }

        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject(responseJson);
                String openid = json.getString("openid");
                Bundle params = new Bundle();
                params.putString("access_token", json.getString("access_token"));
                params.putString("oauth_consumer_key", "YOUR_QQ_APP_ID");
                params.putString("openid", openid);
                JSONObject userData = SocialSdk.tencent.request("https://graph.qq.com/user/get_user_info",
                        params, "GET");
                Logger.logInfo(logTag, userData.toString());
                String name = userData.getString("nickname");
                String head = userData.getString("figureurl_qq_2");
                int sex = "男".equals(userData.getString("gender")) ? 1 : "女".equals(userData.getString("gender")) ? 2 : 0;
                String url = JokeApi.bindingUrl();
                String bindParams = JokeApi
                        .bindQQParams(openid,
                                name,
                                head,
                                sex);
                HttpUtils.HttpResult result = HttpUtils.sendRequest(url,
                        bindParams);
                Logger.logInfo(logTag, "url="+url);
                Logger.logInfo(logTag, "params="+bindParams);
                Logger.logInfo(logTag, "StatusCode=" + result.statusCode + ",HtmlContents=" + result.htmlContents);
                JSONObject user = new JSONObject(result.htmlContents);
                // Binding counts as failed only when the reply holds a non-empty Error; an absent
                // Error key is treated as success.
                if (user.has("Error") && !TextUtils.isEmpty(user.getString("Error"))) {
                    showMessage(user.getString("Error"));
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
