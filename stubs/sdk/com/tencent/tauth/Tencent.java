// Stand-in for the QQ SDK's Tencent (sign-in and share service); not the real SDK.
// Who signs in is set by a test or run through the static fields below: login answers nextLogin
// (openid, access_token, expires_in), request answers nextUserInfo (nickname, figureurl_qq_2,
// gender), cancelNext turns the next login or share into onCancel. With no nextLogin set, login
// answers onError, so nobody signs in by accident. Shares record their Bundle and answer {"ret":0}.
// Answers to listeners arrive on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Tencent {

    public static volatile JSONObject nextLogin;
    public static volatile JSONObject nextUserInfo;
    public static volatile boolean cancelNext;

    public static volatile String lastAppId;
    public static volatile String lastLoginScope;
    public static volatile Bundle lastShareToQQ;
    public static volatile Bundle lastShareToQzone;
    public static volatile String lastRequestUrl;
    public static volatile Bundle lastRequestParams;

    /** Clears every answer and record. */
    public static void reset() {
        nextLogin = null;
        nextUserInfo = null;
        cancelNext = false;
        lastAppId = null;
        lastLoginScope = null;
        lastShareToQQ = null;
        lastShareToQzone = null;
        lastRequestUrl = null;
        lastRequestParams = null;
    }

    public static Tencent createInstance(String appId, Context context) {
        lastAppId = appId;
        return new Tencent();
    }

    /**
     * Shows no sign-in screen and ignores the activity; the real SDK opens QQ or a web page to
     * sign in.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        lastLoginScope = scope;
        final boolean cancel = takeCancel();
        final JSONObject answer = nextLogin;
        post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    listener.onCancel();
                } else if (answer == null) {
                    listener.onError(new UiError(-1, "no sign-in answer set", "stand-in QQ service"));
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShareToQQ = params;
        answerShare(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        lastShareToQzone = params;
        answerShare(listener);
    }

    /** Answers synchronously (the app calls it off the main thread) with nextUserInfo. */
    public JSONObject request(String url, Bundle params, String method) throws IOException {
        lastRequestUrl = url;
        lastRequestParams = params;
        JSONObject answer = nextUserInfo;
        if (answer == null) {
            throw new IOException("no user info answer set");
        }
        return answer;
    }

    /**
     * Ignores its arguments and never calls the listener; the real SDK passes the result on to it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return true;
    }

    private void answerShare(final IUiListener listener) {
        final boolean cancel = takeCancel();
        post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    listener.onCancel();
                    return;
                }
                JSONObject ok = new JSONObject();
                try {
                    ok.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(ok);
            }
        });
    }

    private static synchronized boolean takeCancel() {
        boolean cancel = cancelNext;
        cancelNext = false;
        return cancel;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
