/*
 * Routes a page name and an option string to one of two activities. openPage packs them into
 * Intent extras, and dispatchPage reads them back and compares the page against each activity's
 * TAG. The Intent only carries the values and is never started itself. A page that matches neither
 * TAG does nothing, and a failure while starting is printed and dropped.
 */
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

    private static void dispatchPage(Activity activity, Intent intent) {
        if (WebViewActivity.TAG.equals(intent.getStringExtra("ViewPage"))) {
            try {
                WebViewActivity.start(activity, intent.getStringExtra("Params"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (AdDetailActivity.TAG.equals(intent.getStringExtra("ViewPage"))) {
            try {
                AdDetailActivity.start(activity, intent.getStringExtra("Params"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
