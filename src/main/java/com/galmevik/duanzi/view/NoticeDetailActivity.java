/*
 * Shows one notice. The id from the "newsid" extra is sent as a message request, and the reply's
 * Title, CreateTime and HTML Content fill two text views and a WebView. Until a reply arrives, or
 * if the reply carries an Error, the title bar shows defaultTitle and the views stay unchanged.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.api.HttpUtils.HttpResult;
import com.galmevik.duanzi.api.JokeApi;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailActivity extends BaseActivity {

    public final static String TAG = NoticeDetailActivity.class.getSimpleName();
    private TextView titleView;
    private TextView timeView;
    private WebView contentView;
    private String defaultTitle = "新闻内容";
    /**
     * Read from the "newsid" extra and sent as the message id parameter.
     */
    String newsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticedetail_layout);
        initTitleBar(defaultTitle);
        titleView = (TextView)findViewById(R.id.ndetail_title);
        timeView = (TextView)findViewById(R.id.ndetail_time);
        contentView = (WebView)findViewById(R.id.ndetail_content);
        newsId = getIntent().getStringExtra("newsid");
        if(TextUtils.isEmpty(newsId)){
            finish();
        }
        loadDetail();
    }

    public static void start(Activity activity, String newsId){
        Intent it = new Intent(activity, NoticeDetailActivity.class);
        it.putExtra("newsid", newsId);
        activity.startActivity(it);
    }

    private void loadDetail() {
        // Uses the same URL as the notice list, with this notice's id as the parameter.
        sendRequest(700, 0, presenter.new RequestTask() {
            @Override
            public HttpResult prepareResponse(HttpResult httpResult) {
                String url = JokeApi.messageListUrl();
                String params = JokeApi.messageParams(newsId);
                Logger.logInfo(TAG, "params="+params);
                return HttpUtils.sendRequest(url, params);
            }
        });
    }

    @Override
    public void onNetFinished(int requestId, int requestCode, HttpResult httpResult) {
        super.onNetFinished(requestId, requestCode, httpResult);
        Logger.logInfo(TAG, "StatusCode=" + httpResult.statusCode + ",result=" + httpResult.htmlContents);
        // Every reply reaches this method. A missing field throws JSONException, which is only
        // logged, and the views keep whatever was set before the throw.
        try {
            JSONObject root = new JSONObject(httpResult.htmlContents);
            if(root.has("Error") && !TextUtils.isEmpty(root.getString("Error"))){
                return;
            }
            titleView.setText(root.getString("Title"));
            timeView.setText(root.getString("CreateTime"));
            // Content is rendered as UTF-8 HTML with no base URL and no history URL.
            contentView.loadDataWithBaseURL(null, root.getString("Content"), "text/html", "utf-8", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
