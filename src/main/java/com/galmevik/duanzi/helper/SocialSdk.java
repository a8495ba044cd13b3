/*
 * Creates the shared QQ and WeChat SDK handles on demand; each is built only while its static
 * field is null, so repeat calls keep the first instances.
 */
package com.galmevik.duanzi.helper;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

final public class SocialSdk {

    public static IWXAPI wxApi;
    public static Tencent tencent;

    public static String wxAppId = "YOUR_WX_APP_ID";
    public static String wxAppSecret = "YOUR_WX_APP_SECRET";

    public static void initShareSdk(Context context){
        if(tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
        }

        if(wxApi == null){
            // The WeChat app id is registered right after the API object is created.
            wxApi = WXAPIFactory.createWXAPI(context, wxAppId, true);
            wxApi.registerApp(wxAppId);
        }
    }
}
