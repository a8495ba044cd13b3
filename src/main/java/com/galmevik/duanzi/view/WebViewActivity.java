/*
 * Shows the URL passed in the "extra" extra in a WebView with JavaScript enabled. http and https
 * links load inside the view, other schemes go to an ACTION_VIEW intent, and downloads open in a
 * browser. Each finished page sets the title bar to the page title cut to 8 characters. The back
 * key walks the view's history before it closes the activity.
 */
package com.galmevik.duanzi.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.view.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();

    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        initTitleBar("");
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Downloads are not handled in the app; the download URL goes to openInBrowser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                openInBrowser(url);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https itself. Any other scheme is
                // handed to the system, and returning true stops the WebView from loading it. If
                // no app accepts the intent, the exception is logged and nothing else happens.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                }catch(Exception e){
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // A 10-character title shows its first 8 characters. An empty or missing title
                // clears the bar.
                if(webView != null && !TextUtils.isEmpty(webView.getTitle())){
                    if(webView.getTitle().length() > 8){
                        initTitleBar(webView.getTitle().substring(0, 8));
                    }else{
                        initTitleBar(webView.getTitle());
                    }
                }else{
                    initTitleBar("");
                }
            }
        });
        url = getIntent().getStringExtra("extra");
        webView.loadUrl(url);
    }

    private void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always reported as handled. It goes back one page when it can and
                // otherwise closes the activity.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }else{
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void start(Activity activity, String url){
        Intent it = new Intent(activity, WebViewActivity.class);
        it.putExtra("extra", url);
        activity.startActivity(it);
    }

}
