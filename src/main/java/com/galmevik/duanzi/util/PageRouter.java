package com.galmevik.duanzi.util;

import android.app.Activity;
import android.content.Intent;

import com.galmevik.duanzi.view.AdDetailActivity;
import com.galmevik.duanzi.view.WebViewActivity;

public class PageRouter {
    public static void openPage(Activity activity, String page, String options){
        Intent pageIntent = new Intent();
        pageIntent.putExtra("ViewPage", page);
        pageIntent.putExtra("Params", options);
        dispatchPage(activity, pageIntent);
    }

    private static void dispatchPage(Activity mActivity, Intent mIntent) {
        if (WebViewActivity.TAG.equals(mIntent.getStringExtra("ViewPage"))) {
            try {
                WebViewActivity.start(mActivity, mIntent.getStringExtra("Params"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (AdDetailActivity.TAG.equals(mIntent.getStringExtra("ViewPage"))) {
            try {
                AdDetailActivity.start(mActivity, mIntent.getStringExtra("Params"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
